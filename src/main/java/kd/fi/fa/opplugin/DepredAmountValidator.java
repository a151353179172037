/*
 * Rejects financial asset cards whose depreciated life is more than the capitalization date and
 * add-time depreciation rule allow. It works on asset cards, whose finentry rows give the
 * financial cards, or on financial cards directly. In both cases each card id is mapped to the
 * bill that receives its error. Asset card financial data is either reloaded from the database or
 * taken from the operation's options. The whole check is skipped when tax depreciation applies or
 * a cached parameter allows entering used months. For each card, day-based methods are compared
 * against a day count and other methods against a period count.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.utils.FaAssetCardUtils;

public class DepredAmountValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(DepredAmountValidator.class);

    @Override
    public void validate() {
        // When the tax depreciation switch is on for these bills nothing is validated at all.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(this.dataEntities);
        if (isTaxDepre) {
            return;
        }
        List<DynamicObject> finCards = new ArrayList<>(16);

        String entityKey = this.getEntityKey();
        // Financial card id to the bill that receives that card's error messages.
        Map<Long, ExtendedDataEntity> finCardId2DataEntity = new HashMap<>(dataEntities.length);
        // 操作实体是资产卡片
        if ("fa_asset_card".equals(entityKey)) {
            List<DynamicObject> assetCardFinList = new ArrayList<>(this.dataEntities.length);
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject assetCard = dataEntity.getDataEntity();
                DynamicObjectCollection assetCardFins = assetCard.getDynamicObjectCollection("finentry");
                for (DynamicObject entry : assetCardFins) {
                    DynamicObject finCard = entry.getDynamicObject("fincard");
                    // Finance entries without a financial card are skipped, so they are neither
                    // validated nor mapped.
                    if (Objects.isNull(finCard)) {
                        continue;
                    }
                    assetCardFinList.add(finCard);
                    finCardId2DataEntity.put(finCard.getLong("id"), dataEntity);
                }
            }
            // 操作类控制参数中是否存在资产卡片财务信息, 如果没有则重新从数据库中查询
            boolean containsFinInfo = this.getOption().containsVariable("assetCardFinInfo");
            if (!containsFinInfo) {
                List<Long> finCardIds = assetCardFinList.stream().map(card -> card.getLong("id")).collect(Collectors.toList());
                finCards = queryFinCardDynObjList(finCardIds);
            } else {
                // The returned cards may include ids not collected from finentry; those are mapped
                // to the first bill so their errors still have a bill to attach to.
                finCards = Arrays.asList(FaAssetCardUtils.getFinCardsForOperate(this.getOption(), null, assetCardFinList));
                // 未对应到数据包的财务卡片归到第一个数据包
                for (DynamicObject finCard : finCards) {
                    long finCardId = finCard.getLong("id");
                    if (!finCardId2DataEntity.containsKey(finCardId)) {
                        ExtendedDataEntity curDataEntity = this.dataEntities[0];
                        finCardId2DataEntity.put(finCardId, curDataEntity);
                    }
                }
            }
        }
        // 操作实体是财务卡片
        if ("fa_card_fin".equals(entityKey)) {
            // When the financial card is itself the operated entity, each bill is its own card and
            // maps to itself.
            finCards = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                DynamicObject finCard = dataEntity.getDataEntity();
                if (finCard != null) {
                    finCardId2DataEntity.put(finCard.getLong("id"), dataEntity);
                }
            }
        }
        getErrInfo(finCards, finCardId2DataEntity);
    }

    /**
     * Loads fa_card_fin by id with only the listed fields, which include the book's depreciation
     * system and period type, category, source flag, depreciated amount, method, accounting date,
     * add-time depreciation rule and capitalization date.
     */
    private List<DynamicObject> queryFinCardDynObjList(List<Long> finCardIdList) {
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", finCardIdList)};
        String selectFields = String.join(",", "assetbook.depresystem", "assetbook.periodtype", "assetcat",
                "realcard.realaccountdate", "realcard.sourceflag", "depredamount", "depremethod", "finaccountdate",
                "adddeprerule", "capitdate");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fa_card_fin", selectFields, filters);
        return Arrays.asList(dynamicObjects);
    }

    private void getErrInfo(List<DynamicObject> validatorParamList, Map<Long, ExtendedDataEntity> finCardId2DataEntity) {
        // When "allowPreusingAmountMExpectUse" is true the method returns before any card is
        // looked at.
        boolean amountMExpectUse = FaBizUtils.getCacheParam("allowPreusingAmountMExpectUse");
        // 允许录入已使用月份时，不控制是否超过应折旧月数
        if (amountMExpectUse) {
            return;
        }
        List<String> sourceFlagList = getSourceFlagList();
        for (DynamicObject finCard : validatorParamList) {
            // 财务卡片逻辑主键id
            long finCardId = finCard.getLong("id");
            // 已折旧月数
            int depredamount = finCard.getBigDecimal("depredamount").intValue();
            // 折旧方法
            DynamicObject depremethod = finCard.getDynamicObject("depremethod");
            if (depremethod == null) {
                continue;
            }
            // 卡片来源标识
            String sourceFlag = finCard.getString("realcard.sourceflag");
            // Only cards whose source flag is in the list and whose depreciated amount is non-zero
            // are checked; all others pass.
            if (sourceFlagList.contains(sourceFlag) && 0 != depredamount) {
                Long depreSystemId = (Long) finCard.getDynamicObject("assetbook").getDynamicObject("depresystem").getPkValue();
                DynamicObject assetCate = finCard.getDynamicObject("assetcat");
                if (assetCate == null) {
                    continue;
                }
                // The policy is looked up by depreciation system and category longnumber; when
                // none is found the card passes.
                AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper.getAssetPolicyEntryModelById(
                        depreSystemId, assetCate.getString("longnumber"));
                if (policyEntryModel == null) {
                    continue;
                }
                // 快照新增时折旧规则
                DynamicObject addDepreRule = finCard.getDynamicObject("adddeprerule");
                // 资产卡片快照 资本化日期
                Date capitDate = finCard.getDate("capitdate");
                // Without an add-time rule or capitalization date the limit cannot be worked out,
                // so the card is logged and skipped rather than failed.
                if (addDepreRule == null || capitDate == null) {
                    log.error("获取计提时点失败");
                    continue;
                }
                // 会计期间类型
                Object periodTypeId = finCard.getDynamicObject("assetbook").getDynamicObject("periodtype").getPkValue();
                // 财务卡片快照 资产入账日期
                Date finaccountDate = finCard.getDate("finaccountdate");
                // 按日折旧的方法
                if (DepreMethod.DAYDEPRE_SET.contains(depremethod.getString("type"))) {
                    DynamicObject finaccountDatePeriod = PeriodUtil.getPeriodByDate(finaccountDate,
                            "beginDate", (Long) periodTypeId);
                    Date periodBeginDate = finaccountDatePeriod.getDate("beginDate");
                    int diffDays = DateUtil.getDiffDays(capitDate, periodBeginDate);
                    if (depredamount > diffDays) {
                        String errMsg = String.format(
                                ResManager.loadKDString("“已折旧寿命”超过“资本化日期”和“新增时折旧规则”计算的理论最大可折旧寿命：%s。",
                                        "DepredAmountValidator_0", "fi-fa-opplugin", new Object[0]),
                                diffDays);
                        addErrorMessage(finCardId2DataEntity.get(finCardId), errMsg);
                    }
                } else if (!"5".equals(depremethod.getString("type"))) {
                    // 已折旧期间 = 入账日期到资本化时点 期间之差
                    int diffBetweenPeriods = PeriodUtil.getDiffBetweenPeriods(capitDate, finaccountDate, periodTypeId);
                    // 本期新增
                    if (diffBetweenPeriods == 0 && depredamount > 0) {
                        String errMsg = String.format(
                                ResManager.loadKDString("“已折旧寿命”超过“资本化日期”和“新增时折旧规则”计算的理论最大可折旧寿命：%s。",
                                        "DepredAmountValidator_0", "fi-fa-opplugin", new Object[0]),
                                diffBetweenPeriods);
                        addErrorMessage(finCardId2DataEntity.get(finCardId), errMsg);
                    } else {
                        // The limit depends on the rule id. For the first id the amount may equal
                        // the period difference: with 6, 7 fails and 6 passes. For the second id
                        // it must stay below it: 6 fails and 5 passes. Any other rule gets no
                        // check.
                        if (2395830650767931392L == addDepreRule.getLong("id")
                                && depredamount > diffBetweenPeriods) {
                            String errMsg = String.format(
                                    ResManager.loadKDString("“已折旧寿命”超过“资本化日期”和“新增时折旧规则”计算的理论最大可折旧寿命：%s。",
                                            "DepredAmountValidator_0", "fi-fa-opplugin", new Object[0]),
                                    diffBetweenPeriods);
                            addErrorMessage(finCardId2DataEntity.get(finCardId), errMsg);
                        } else if (2395831270073818112L == addDepreRule.getLong("id")
                                && depredamount > (diffBetweenPeriods - 1)) {
                            // 此规则下最大可折旧期间数减 1
                            String errMsg = String.format(
                                    ResManager.loadKDString("“已折旧寿命”超过“资本化日期”和“新增时折旧规则”计算的理论最大可折旧寿命：%s。",
                                            "DepredAmountValidator_0", "fi-fa-opplugin", new Object[0]),
                                    diffBetweenPeriods - 1);
                            addErrorMessage(finCardId2DataEntity.get(finCardId), errMsg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Source flags eligible for the check; a new list is built on every call and only membership
     * is used.
     */
    private List<String> getSourceFlagList() {
        List<String> sourceFlag = new ArrayList<>(5);
        sourceFlag.add("ADD");
        sourceFlag.add("IMPORT");
        sourceFlag.add("PURCHASE");
        sourceFlag.add("ENGINEERINGTRANS");
        sourceFlag.add("INVENTORYPROFIT");
        return sourceFlag;
    }
}
