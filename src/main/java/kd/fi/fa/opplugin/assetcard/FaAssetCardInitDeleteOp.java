/*
 * Deletes initial asset cards. The asset book status is added to the loaded properties so the
 * validator can inspect each financial card's book. The validator rejects a card when its book has
 * status "C" or when later business exists on any version of its real card, and it also applies
 * FinCardValidator's initial-card delete checks. getFinValidateFunc supplies no extra check.
 * handleFinCardsByBook then deletes the financial card records, writes card change records and
 * sends the card MQ message, in that order.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.busyrecord.utils.CardChgRecordUtils;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.mq.FaMqBusyEnum;
import kd.fi.fa.business.mq.utils.FaSendMqUtils;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.validator.FinCardValidator;

public class FaAssetCardInitDeleteOp extends AbstractAssetCardOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds the asset book status path to the loaded fields for the book checks in the
        // validator below.
        fieldKeys.add("finentry.fincard.assetbook.status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The operation name is passed as the title of each message added with addMessage.
                String operationName = getValidateContext().getOperateName();
                Map<Integer, List<String>> errInfo = new HashMap<>(getDataEntities().length);
                // Collects financial cards across all data entities; the list is not cleared
                // between asset cards.
                List<DynamicObject> finCards = new ArrayList<>(getDataEntities().length);
                // The data entity of each collected financial card, at the same position.
                List<ExtendedDataEntity> finCardDataEntities = new ArrayList<>(getDataEntities().length);
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject assetCard = dataEntity.getDataEntity();
                    DynamicObjectCollection finentry = assetCard.getDynamicObjectCollection("finentry");
                    for (DynamicObject entry : finentry) {
                        DynamicObject finCard = entry.getDynamicObject("fincard");
                        finCards.add(finCard);
                        finCardDataEntities.add(dataEntity);
                        DynamicObject assetBook = finCard.getDynamicObject("assetbook");
                        // The book is looked up by its masterid; status "C" gives an error, and
                        // for that entry the later-business check is skipped.
                        if (queryBookStatus(assetBook.getLong("masterid"))){
                            addMessage(dataEntity, operationName,
                                    ResManager.loadKDString("资产账簿已经启用，不允许删除。",
                                            "FaAssetCardInitDeleteOp_0", "fi-fa-opplugin",
                                            new Object[0]), ErrorLevel.Error);
                        } else {
                            // Only reached when the book check passes; a present result names the
                            // later business and is inserted into the message.
                            Optional<String> checkResult = checkFutureBiz(finCard);
                            if (checkResult.isPresent()) {
                                String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务“%s”，无法删除。",
                                        "FaAssetCardInitDeleteOp_1", "fi-fa-opplugin",
                                        new Object[0]), checkResult.get());
                                addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
                            }
                        }
                    }
                    // Built inside the per-card loop from every financial card collected so far;
                    // putAll keeps the most recent list for each index key.
                    FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
                    errInfo.putAll(validator.validateInitFinCardForDelete());
                }

                // Keys of errInfo are financial-card positions, read through the data entity each
                // card came from; positions with no list or an empty list are skipped.
                for (int i = 0; i < finCardDataEntities.size(); i++) {
                    List<String> errMsg = errInfo.get(i);
                    if (errMsg == null || errMsg.isEmpty()) {
                        continue;
                    }
                    ExtendedDataEntity dataEntity = finCardDataEntities.get(i);
                    errMsg.forEach(v -> addErrorMessage(dataEntity, v));
                }
            }
        });
    }

    @Override
    protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
        // Returns no function, so no financial-card check is supplied to the base operation.
        return null;
    }

    @Override
    protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
        // The deletion filter matches every fa_card_fin record whose realcard is one of these
        // asset card ids, independent of the finCards array; the finCards array is then used for
        // the change record and the MQ message.
        Object[] realcardIds = Arrays.stream(assetCards).map(dyn -> dyn.getLong("id")).toArray();
        // 删除财务卡片
        DeleteServiceHelper.delete("fa_card_fin", new QFilter[]{new QFilter("realcard", "in", realcardIds)});
        // 卡片变动记录
        CardChgRecordUtils.cardChgRecord4Undit4Card("fa_asset_initcard", finCards);
        // 卡片MQ
        FaSendMqUtils.sendCardMq(finCards, FaMqBusyEnum.CARD, null);
    }

    /**
     * Loads only the status of the asset book with the given masterid; returns TRUE only when that
     * status equals "C".
     */
    private Boolean queryBookStatus(Long masterid){
        QFilter qStatus = new QFilter("masterid", "=", masterid);
        DynamicObject assetbook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "status", new QFilter[]{qStatus});
        String status = assetbook.getString("status");
        if (status.equals("C")){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    // 检查后续业务
    private Optional<String> checkFutureBiz(DynamicObject finCard) {
        // Re-queries the real card by masterid, then loads every fa_card_real record sharing its
        // masterid, so that later business on any version is found.
        DynamicObject realCard = finCard.getDynamicObject("realcard");
        realCard = FaRealCardDaoFactory.getInstance().queryOne("masterid", realCard.getPkValue());
        // 根据masterid查询所有版本
        Map<Object, DynamicObject> realCards = BusinessDataServiceHelper.loadFromCache("fa_card_real", "id", new QFilter[]{
                new QFilter("masterid", "=", realCard.getLong("masterid"))
        });
        Set<Object> realCardPkSet = realCards.keySet();
        Object orgId = finCard.get("org.id");
        // Checks the collected real card versions in the financial card's organization for
        // business type REAL_FIN_CHG.
        FutureBizChecker futureBizChecker =
                new FutureBizChecker(null, orgId, realCardPkSet, null, BusyTypeDetailEnum.REAL_FIN_CHG);
        futureBizChecker.setFromFin(true);
        // With setFromFin(true) applied first, the result is returned as is; an empty Optional
        // lets the deletion continue.
        return futureBizChecker.checkAnyDate();
    }
}
