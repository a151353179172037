/*
 * Saves initial asset cards. Along with the base validators, it adds a profit-center validator and
 * a validator that runs FinCardValidator's initial-card delete checks on the financial cards of
 * cards already stored, so changes to an existing card are held to the same rules as deleting it.
 * The submit check is supplied as the financial validation. After validation, handleFinCardsByBook
 * fills each financial card from its asset card (status, number, bill number, category,
 * departments, cost center, master id). It then recomputes net worth, net amount and pre-residual
 * value, rounds the currency rate, sets the profit center, and saves all financial cards in one
 * call.
 */
package kd.fi.fa.opplugin.assetcard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;

public class FaAssetCardInitSaveOp extends AbstractAssetCardOp {
    private static final Log logger = LogFactory.getLog(FaAssetCardInitSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaAssetCardProfitCenterValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                List<DynamicObject> finCards = new ArrayList<>(getDataEntities().length);
                Map<Integer, List<String>> errInfo = new HashMap<>(getDataEntities().length);
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject assetCard = dataEntity.getDataEntity();
                    // Only cards loaded from the database contribute financial cards, so a batch
                    // of new cards skips the check entirely.
                    if (assetCard.getDataEntityState().getFromDatabase()) {
                        DynamicObjectCollection finentry = assetCard.getDynamicObjectCollection("finentry");
                        for (DynamicObject entry : finentry) {
                            DynamicObject finCard = entry.getDynamicObject("fincard");
                            finCards.add(finCard);
                        }
                    }
                }
                if (!finCards.isEmpty()) {
                    FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
                    // errInfo starts empty, so it ends up holding exactly the validator's result,
                    // keyed by data-entity position.
                    errInfo.putAll(validator.validateInitFinCardForDelete());

                    for (int i = 0; i < getDataEntities().length; i++) {
                        List<String> errMsg = errInfo.get(i);
                        if (errMsg == null || errMsg.isEmpty()) {
                            continue;
                        }
                        ExtendedDataEntity dataEntity = getDataEntities()[i];
                        errMsg.forEach(v -> addErrorMessage(dataEntity, v));
                    }
                }
            }
        });
    }

    @Override
    protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
        // On save, the financial cards are checked by the same function used on submit.
        return FinCardValidator::validateFinCardForSubmit;
    }

    @Override
    protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
        // With no financial cards nothing is filled or saved.
        if (finCards == null || finCards.length == 0) {
            return;
        }
        // Decimal scale of the currencyrate field, read once from the bill metadata and applied to
        // every financial card below.
        int currencyRateScale = FaUtils.getBigDecimalScaleFromMeta(billEntityType, "currencyrate");
        Map<Long, BigDecimal> netResidualValRateMap = getNetResidualValRate(finCards);
        // Collectors.toMap throws IllegalStateException if two asset cards share an id.
        Map<Long, DynamicObject> realCardIdMap = Arrays.stream(assetCards).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        // Per-card flags that calcPreResidualVal reads together with the net residual value rates.
        Map<Long, Boolean> finEntryCalcMap = collectFinCalcInfo(assetCards);

        Set<Long> orgIds = Arrays.stream(assetCards).map((v) -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        Map<Long, DynamicObject> realCardId2AssetCard = Arrays.stream(assetCards).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // 组织是否启用利润中心
        Map<Long, Boolean> orgId2IsOpenResult = FaProfitCenterUtils.batchCheckOrgOpenProfitCenter(orgIds);
        // Profit centers are resolved once for the whole batch, keyed by cost center id, using the
        // per-organization profit-center switch.
        Map<Long, DynamicObject> costCenterId2ProfitCenter = getProfitCenters(orgId2IsOpenResult, realCardId2AssetCard, finCards);
        // Starts null and is replaced by each setFinCardProfitCenter result, so the mapping is
        // built on first need and reused for later financial cards.
        Map<Long, DynamicObject> orgIdMappingProfitCenterMap = null;
        for (DynamicObject finCard : finCards) {
            finCard.set("billstatus", BillStatus.C.name());

            long realCardId = finCard.getLong(Fa.id("realcard"));
            // The asset card is found by the financial card's realcard id, so each financial
            // card's real card must be in assetCards.
            DynamicObject realCard = realCardIdMap.get(realCardId);
            String number = realCard.getString("number");
            finCard.set("number", number);
            finCard.set("billno", realCard.getString("billno"));
            DynamicObject finAssetCat = finCard.getDynamicObject("assetcat");
            // A category already on the financial card is kept; otherwise the asset card's
            // category is copied, and either way its id feeds calcPreResidualVal.
            DynamicObject assetCat = finAssetCat != null ? finAssetCat : realCard.getDynamicObject("assetcat");
            if (finAssetCat == null) {
                finCard.set("assetcat", assetCat);
            }
            // The depreciation department is always overwritten with the asset card's headusedept.
            finCard.set("depredept", realCard.getDynamicObject("headusedept"));
            // 财务成本中心为空时取实物卡片的成本中心
            DynamicObject fincostCenter = finCard.getDynamicObject("fincostcenter");
            if (fincostCenter == null) {
                // Copied from the asset card field named costcentrer only when the financial cost
                // center is empty.
                finCard.set("fincostcenter", realCard.getDynamicObject("costcentrer"));
            }
            Long masterId = realCard.getLong("masterid");
            // A zero masterid falls back to the real card's own id, e.g. id 500 with masterid 0
            // stores realcardmasterid 500.
            if (masterId == 0L) {
                masterId = realCardId;
            }
            finCard.set("realcardmasterid", masterId);
            IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
            // Net worth and net amount are recomputed through a wrapper around finCard after the
            // fields above are set.
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);

            // A financial card with id 0 logs both cards as JSON and aborts the whole operation;
            // because saving happens after the loop, none of the batch is saved.
            if(finCard.getLong("id") == 0){
                logger.info("不能保存fid为0的初始化财务卡片，请联系管理员检查数据realcardObj:[{}],------------------------ finCardObj:[{}]", SerializationUtils.toJsonString(realCard), SerializationUtils.toJsonString(finCard));
                throw new KDBizException(ResManager.loadKDString("不能保存fid为0的初始化财务卡片，请联系管理员检查数据。", "FaAssetCardInitSaveOp_0", "fi-fa-opplugin", new Object[0]));
            }

            calcPreResidualVal(finCard, finEntryCalcMap, realCardId, netResidualValRateMap, assetCat.getLong("id"));
            FaUtils.updateScale(finCard, "currencyrate", currencyRateScale);

            // 设置财务卡片利润中心
            orgIdMappingProfitCenterMap = setFinCardProfitCenter(orgIds, realCardId2AssetCard, orgId2IsOpenResult, costCenterId2ProfitCenter, orgIdMappingProfitCenterMap, finCard, realCardId);
        }
        // One batch save, reached only when every financial card passed the id check.
        SaveServiceHelper.save(finCards);
    }
}
