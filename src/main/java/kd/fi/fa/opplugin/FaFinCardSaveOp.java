/*
 * Prepares asset financial cards for save. It loads the fields later steps read and adds
 * validators. Before the save it fills derived values and links cards to their real cards; after
 * the save it refreshes the asset card's financial entries. The custom validator,
 * beforeExecuteOperationTransaction and endOperationTransaction all stop early when the
 * tax-depreciation switch is on. The transaction step runs in a fixed order: per-card net worth
 * and net amount, one real card query by org and number, expected residual value, master id
 * back-fill, then source linking, which only runs for a batch where every card is imported.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaFinCardAssetBookValidator;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * 资产财务卡片保存操作
 */
public class FaFinCardSaveOp extends FaAbstractFinCardOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 实物卡片字段
        List<String> fieldKeys = e.getFieldKeys();
        // Dotted paths load fields of the referenced real card together with the financial card
        // itself.
        fieldKeys.add(Fa.join(".", new String[] {"realcard", "sourceflag"}));
        fieldKeys.add(Fa.join(".", new String[] {"realcard", "masterid"}));
        fieldKeys.add(Fa.join(".", new String[] {"realcard", "assetcat"}));
        // 卡片的核算组织和归属成本中心
        fieldKeys.add("org");
        fieldKeys.add("fincostcenter");
        fieldKeys.add("depreuse");
        fieldKeys.add("depreuse.taxdepre");
        fieldKeys.add("number");
        fieldKeys.add("decval");
        fieldKeys.add("assetcat");
        fieldKeys.add("capitdate");
        fieldKeys.add("assetbook");
        fieldKeys.add("bizperiod");
        fieldKeys.add("period");
        fieldKeys.add("calpreresidualval");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        // Skipped entirely for tax-depreciation books; otherwise it runs the shared separate-card
        // save checks over every card in the batch at once.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(super.dataEntities);
                if (isTaxDepre) {
                    return;
                }

                List<DynamicObject> finCards = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity)
                    .collect(Collectors.toList());

                FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);

                OperateOption option = getOption();

                // Both conditions must hold: the variable must exist and equal exactly the string
                // true. Any other value keeps the duplicate-card check on.
                if (option.containsVariable("ignore_validate_initial_fincard")
                    && "true".equals(option.getVariableValue("ignore_validate_initial_fincard"))) {
                    // 如果设置了忽略初始化卡片校验则不做校验重复生成卡片校验
                    validator.setValidateSave(Boolean.FALSE);
                }

                // Errors come back keyed by the card's index in the batch, so key i maps to
                // getDataEntities()[i]. A missing or empty list means the card passed.
                Map<Integer, List<String>> errInfo = validator.validateFinCardForSave();

                for (int i = 0; i < getDataEntities().length; i++) {
                    List<String> errMsg = errInfo.get(i);
                    if (!(errMsg == null || errMsg.isEmpty())) {
                        ExtendedDataEntity dataEntity = getDataEntities()[i];
                        errMsg.forEach(v -> addErrorMessage(dataEntity, v));
                    }
                }
            }
        });

        // Lease-push and asset book checks run as separate validators after the card checks.
        e.addValidator(new LeasePushCardValidator());

        e.addValidator(new FaFinCardAssetBookValidator());

        e.addValidator(new LeasePushSaveFinCardValidator());
    }

    /**
     * 补充财务卡片中没有的realcardmasterid
     * 
     * @param finCards 财务卡片
     * @param realCards 实物卡片
     */
    private void supplementRealCardMasterId(DynamicObject[] finCards, DynamicObjectCollection realCards) {
        // 已有的实物卡片
        Map<String, DynamicObject> realCardsMap = new HashMap<>(realCards.size());
        // Keys join org and number with a dash, e.g. org 100 and number FA001 give 100-FA001. If
        // two real cards share a key, the later one in the collection wins.
        for (DynamicObject realCard : realCards) {
            realCardsMap.put(realCard.getString("org") + "-" + realCard.getString("number"), realCard);
        }

        for (DynamicObject finCard : finCards) {
            Long finRealCardMasterId = finCard.getLong("realcardmasterid");
            // Only cards with no master id (null or 0) are filled. A value already set is never
            // overwritten, and a card with no matching real card is left unchanged.
            if (finRealCardMasterId == null || finRealCardMasterId == 0L) {
                // The financial card's org_id is matched against the real card's org field, so
                // both must give the same string for the same org.
                DynamicObject realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
                if (realCard != null) {
                    Long realCardMasterId = realCard.getLong("masterid");
                    finCard.set("realcardmasterid", realCardMasterId);
                }
            }
        }
    }

    /**
     * 保存前计算净值、净额和预计残值，补充实物卡片主数据，
     * 并为关联已审核且未生成财务卡片的实物卡片写入单据关联信息
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Tax-depreciation books skip every step below, including the computed fields.
        if (isTaxDepre) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null) {
            return;
        }
        // 货币汇率小数位数
        int currencyRateScale = FaUtils.getBigDecimalScaleFromMeta(billEntityType, "currencyrate");
        // Rates are read per asset book before the loop and are only used by calcPreResidualVal,
        // which is skipped when the map is empty.
        Map<Long, Map<Long, BigDecimal>> assetBookNetResidualValRateMap = getAssetBookNetResidualValRateMap(dataEntities);

        // 卡片组织id
        Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
        // 卡片编码
        Set<String> numbersFinSet = new HashSet<>(dataEntities.length);
        // 卡片使用方向
        Set<Long> depreuseIdSet = new HashSet<>(dataEntities.length);
        Set<Boolean> isImportSet = new HashSet<>(dataEntities.length);
        // 预置true，存在非导入卡片时集合中会同时包含true和false
        isImportSet.add(true);
        for (DynamicObject fincard : dataEntities) {
            IObjWrapper objWrapper = new DynamicObjectWrapper(fincard);
            // 设置账面净值
            FinCardCalc.setNetWorth(objWrapper);
            // 设置账面净额
            FinCardCalc.setNetAmount(objWrapper);

            orgIdSet.add(fincard.getLong("org_id"));
            numbersFinSet.add(fincard.getString("number"));
            depreuseIdSet.add(fincard.getLong("depreuse_id"));
            // With the preset true, the set has size 1 when every card is imported and size 2 once
            // any card has isimport false, e.g. {true} for two imported cards versus {true, false}
            // when one was entered by hand.
            isImportSet.add(fincard.getBoolean("isimport"));

            boolean curPeriodSplitEnable = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(fincard.getLong("org_id"));
            // When current-period split is enabled for the card's org, non-initial cards are
            // flagged as original data and excluded from depreciation. Initial cards keep their
            // own flags.
            if (curPeriodSplitEnable && !FaFinCardUtil.isInitFinCard(fincard.getLong(Fa.id("period")))) {
                fincard.set("originaldata", true);
                fincard.set("isneeddepre", false);
            }

            // Rounds currencyrate to the scale declared on the field, which is read once before
            // the loop.
            FaUtils.updateScale(fincard, "currencyrate", currencyRateScale);
        }
        // Org and number are filtered separately, so results can pair an org from one card with a
        // number from another. Exact matching happens later through the org-number key.
        QFilter[] realCardFilters = {new QFilter("org", "in", orgIdSet), new QFilter("number", "in", numbersFinSet)};
        // 实物卡片编码
        Set<String> numbersSet = new HashSet<>(dataEntities.length);
        // 关联实物信息集合 键：财务卡片组织id-实物卡片编码 值：实物卡片
        Map<String, DynamicObject> realCardsMap = new HashMap<>(dataEntities.length);
        // 查询所有已有的实物卡片
        DynamicObjectCollection realCards = queryRealCards(realCardFilters);

        // collectRealCardInfo decides notImport from the queried real cards. Even when it is true,
        // the residual value and master id steps below still run before the early return.
        boolean notImport = collectRealCardInfo(numbersSet, realCardsMap, realCards);

        // 计算预计残值
        if (assetBookNetResidualValRateMap.size() > 0) {
            calcPreResidualVal(dataEntities, realCardsMap, assetBookNetResidualValRateMap);
        }
        // 补充财务卡片中没有设置的realcardmasterid
        supplementRealCardMasterId(dataEntities, realCards);

        if (notImport) {
            return;
        }

        // 出现部分为非导入的数据时不处理关联信息
        if (isImportSet.size() > 1) {
            return;
        }
        // Linking needs at least one matched real card, one real card number and one depreciation
        // use.
        if (realCardsMap.size() < 1 || numbersSet.size() < 1 || depreuseIdSet.size() < 1) {
            return;
        }
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "number",
            new QFilter[] {new QFilter("org", "in", orgIdSet), new QFilter("depreuse", "in", depreuseIdSet),
                new QFilter("number", "in", numbersSet)});
        // Only numbers are compared. A number already used by any existing financial card in the
        // queried orgs and uses therefore blocks linking for every card with that number.
        Set<String> existNumbers = finCards.stream().map(t -> t.getString("number")).collect(Collectors.toSet());

        for (DynamicObject finCard : dataEntities) {
            DynamicObject realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
            if (realCard != null) {
                String realCardStates = realCard.getString("billstatus");
                // Links a card only when its real card is in status C and no financial card with
                // the same number exists yet, so a real card is not linked twice.
                if (realCardStates.equals(BillStatus.C.name()) && !existNumbers.contains(finCard.getString("number"))) {
                    long realCardId = realCard.getLong("id");
                    finCard.set("realcard_id", realCardId);
                    finCard.set("billno", realCard.getString("billno"));
                    // The depreciation department is taken from the real card's headusedept.
                    finCard.set("depredept_id", realCard.getLong("headusedept"));
                    // 添加单据关联框架信息
                    DynamicObjectCollection billHeads = finCard.getDynamicObjectCollection("billhead_lk");
                    // Adds one link row per card with seq 1. Its source table, bill id and source
                    // id all point at the real card, recording it as the card's source.
                    DynamicObject billHead = billHeads.addNew();
                    Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
                    billHead.set("seq", 1);
                    billHead.set("billhead_lk_stableid", realCardTableId);
                    billHead.set("billhead_lk_sbillid", realCardId);
                    billHead.set("billhead_lk_sid", realCardId);
                }
            }
        }
    }

    /**
     * 保存后处理：更新资产卡片的财务卡片分录
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        // 更新业务卡片的财务账簿entry
        FaAssetCardUtils.updateAssetCardFinEntry4FinSave(e.getDataEntities());
    }

}
