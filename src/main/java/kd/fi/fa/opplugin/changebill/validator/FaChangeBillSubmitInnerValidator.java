/*
 * Checks fixed-asset change bills before they are submitted, and does nothing at all when the
 * tax-depreciation switch is on for the batch. A first pass rejects bills whose field entries show
 * no real before/after difference for any real card. A second pass walks each bill's field entries
 * row by row and gathers errors into one message per bill: business dates against periods,
 * depreciation method and rule consistency, workload, and merge, clear and restart history. A
 * final pass checks that each changed financial asset category has a depreciation policy under
 * every book of the org. Per-org data such as compare dates, normal books and the main book's
 * depreciation use is loaded once, before the per-bill loops that read it.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.merge.IFaMergeBillService;
import kd.fi.fa.business.merge.impl.FaMergeBillServiceImpl;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * Runs as a submit validator: validate is the entry point, and errors are attached to the bill
 * through addErrorMessage instead of being thrown.
 */
public class FaChangeBillSubmitInnerValidator extends AbstractValidator {
    /**
     * Filled by the last pass of validate with one entry per bill, then iterated to report missing
     * depreciation policies for asset-category changes.
     */
    private final List<ChangeBillPOJO> changeBillPojoLst = new ArrayList<>();

    /**
     * Runs three passes in a fixed order: the no-change check, the per-row field checks, and the
     * asset-category policy check. The second pass relies on maps built between the first two
     * passes, so that setup must stay ahead of it.
     */
    public void validate() {
        // 税务折旧业务开关开启时不做此校验
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        // When the switch is on, no check of any pass runs, including the category policy check at
        // the end.
        if(isTaxDepre) {
            return;
        }
        // Filled inside the first loop with one org id per bill, so it can hold duplicates. Every
        // later per-org lookup is built from it.
        List<Long> orgIds = new ArrayList<>(dataEntities.length);
        List<Long> orgIdList = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toList());
        // Gives a per-org flag that is handed to FaChangeBillUtil.checkChangeStatus. The flag is
        // unboxed for each bill, so every bill's org needs an entry in this map.
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            long orgId = org.getLong("id");
            orgIds.add(orgId);
            boolean changeNo = changeEmptyParam.get(org.getLong("id"));
            String billStatus = bill.getString("billstatus");
            // Only bills whose status is not "C" get the no-change check; bills with status "C" go
            // straight to the later passes.
            if (!"C".equals(billStatus)) {
                Map<Long, List<DynamicObject>> changeMap = getCardChangeMap(bill);
                // The map groups field entries by real card, so it is empty only when the bill has
                // no field entries at all.
                if (changeMap.size() == 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("变更前后的值没有变化。", "FaChangeBillSubmitOp_0", "fi-fa-opplugin", new Object[0]));
                } else {
                    OperateOption option = this.getOption();
                    boolean ignoreChangeFlag = option.containsVariable("IGNORE_CHANGE");
                    boolean ignoreChange = false;
                    // The per-card check is skipped only when the IGNORE_CHANGE option variable is
                    // present and equals "true" in any letter case. Any other value leaves the
                    // check on.
                    if (ignoreChangeFlag && "true".equalsIgnoreCase(option.getVariableValue("IGNORE_CHANGE"))) {
                        ignoreChange = true;
                    }
                    if (!ignoreChange) {
                        List<String> errCard = new ArrayList<>();
                        for (Map.Entry<Long, List<DynamicObject>> kv : changeMap.entrySet()) {
                            // Returns the card's number when none of its entries counts as
                            // changed, and an empty string otherwise.
                            String cardInfo = checkChangeStatus(kv.getValue(), changeNo);
                            if (!cardInfo.isEmpty()) {
                                errCard.add(cardInfo);
                            }
                        }
                        if (errCard.size() > 0) {
                            // Lists every unchanged card number in one message, separated by
                            // commas. For example, cards A and B give "…:A,B".
                            addErrorMessage(dataEntity, String.format("%s:%s", ResManager.loadKDString("变更前后的值没有变化", "FaChangeBillSubmitOp_1", "fi-fa-opplugin", new Object[0]), String.join(",", errCard)));
                        }
                    }
                }
            }
        }

        // 各组织用于比较的期间开始日期
        Map<Long, Date> orgToCompareDate = getCompareDate(orgIds);
        Map<Long, List<DynamicObject>> orgId2NormalAssetBooks = FaBizUtils.loadAllNormalBooksByOrgIds(orgIds);

        // 账簿启用期间的开始日期，key为“组织_折旧用途”
        Map<String, Date> orgDepreuseId2EnablePeriodBeginDateMap = new HashMap<>(orgId2NormalAssetBooks.size());

        // Fills the map under keys such as "101_7" for org 101 and depreciation use 7. The same
        // key format is rebuilt when a row's enable date is looked up.
        orgId2NormalAssetBooks.forEach((orgId, assetBooks) -> {
            assetBooks.forEach(assetBook -> {
                long depUseId = assetBook.getLong(Fa.id("depreuse"));
                DynamicObject startPeriod = assetBook.getDynamicObject("startperiod");
                if (startPeriod != null) {
                    orgDepreuseId2EnablePeriodBeginDateMap.put(orgId + "_" + depUseId, startPeriod.getDate("begindate"));
                }
            });
        });


        // Gathered across all bills. If no bill changes an asset category, validate returns before
        // the policy pass.
        Set<Long> assetCateIds = new HashSet<>(16);
        // 各组织是否启用当期维护业务
        Map<Long, Boolean> enableCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgIds);
        // 获取不允许变更的项
        Set<String> notAllowedChangeItems = new HashSet<>(8);
        // The change-item query runs only when at least one org has current-period maintenance
        // disabled. Otherwise the set stays empty and the current-period new-card check can never
        // match.
        if (enableCurPeriodSplit.values().contains(false)) {
            String selectFields = Fa.comma("topic", "number");
            QFilter[] changeItemFilters = new QFilter[]{
                    // 启用【参与记账】的变更项
                    new QFilter("isgenvoucher", "=", Boolean.TRUE),
                    // 不可变更的变更项
                    new QFilter("ischange", "=", Boolean.FALSE),
                    new QFilter("enable", "=", Boolean.TRUE)
            };
            DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_item",
                    selectFields, changeItemFilters);
            // Each item is turned into a "topic.number" key so it can be compared directly with a
            // field entry's field value, which uses the same dotted form.
            notAllowedChangeItems = changeItems.stream().map(v -> Fa.dot(v.getString("topic"), v.getString("number"))).collect(Collectors.toSet());
        }

        // Tells, per org, which depreciation use belongs to the main book. Rows are labelled as
        // main-book or assistant-book rows from this.
        Map<Long, Long> mainBookDepreUseMap = queryDepreUseOfMainBook(orgIds);
        // Ids of day-based depreciation methods. A method change is rejected when exactly one of
        // the before and after ids is in this set.
        Set<Object> allDayDepreIds = FaChangeBillUtil.getAllTypeIsDayDepre();
        // Message templates are loaded once, outside the bill loop. Each %s or %1$s is later
        // filled with the row label built from mainRowName or assistRowName.
        String curPeriodNewCardMsg = ResManager.loadKDString("当期新增的卡片（%1$s）不能做参与记账的变更，如确需变更，请先设置可变更项目。", "FaChangeBillSubmitOp_3", "fi-fa-opplugin", new Object[0]);
        //%s：业务日期不能为空
        String bizDateEmptyMsg = ResManager.loadKDString("%s：业务日期不能为空", "FaChangeBillSubmitOp_4", "fi-fa-opplugin", new Object[0]);
        //%1$s：根据业务日期“%2$s”找不到期间。
        String bizDatePeriodNotFoundMsg = ResManager.loadKDString("%1$s：根据业务日期“%2$s”找不到期间。", "FaChangeBillSubmitOp_5", "fi-fa-opplugin", new Object[0]);
        //%s：本期已维护工作量，不能变更为不计提折旧。
        String workloadMaintainedMsg = ResManager.loadKDString("%s：本期已维护工作量，不能变更为不计提折旧。", "FaChangeBillSubmitOp_6", "fi-fa-opplugin", new Object[0]);
        //%s：业务日期不能大于记账日期
        String bizDateAfterChangeDateMsg = ResManager.loadKDString("%s：业务日期不能大于记账日期", "FaChangeBillSubmitOp_7", "fi-fa-opplugin", new Object[0]);
        //%1$s：业务日期不能小于资本化日期“%2$s”。
        String bizDateBeforeCapitDateMsg = ResManager.loadKDString("%1$s：业务日期不能小于资本化日期“%2$s”。", "FaChangeBillSubmitOp_8", "fi-fa-opplugin", new Object[0]);
        //%1$s：业务日期不能大于下期期间结束日期“%2$s”。
        String bizDateAfterNextPeriodMsg = ResManager.loadKDString("%1$s：业务日期不能大于下期期间结束日期“%2$s”。", "FaChangeBillSubmitOp_9", "fi-fa-opplugin", new Object[0]);
        //%1$s：根据业务日期“%2$s”找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据。
        String bizDateNoDeprePeriodMsg = ResManager.loadKDString("%1$s：根据业务日期“%2$s”找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据。", "FaChangeBillSubmitOp_10", "fi-fa-opplugin", new Object[0]);
        //%1$s：根据资本化日期“%2$s”找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据。
        String capitDateNoDeprePeriodMsg = ResManager.loadKDString("%1$s：根据资本化日期“%2$s”找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据。", "FaChangeBillSubmitOp_11", "fi-fa-opplugin", new Object[0]);
        //%1$s：业务日期不能小于财务卡片记账日期“%2$s”。
        String bizDateBeforeFinAccountDateMsg = ResManager.loadKDString("%1$s：业务日期不能小于财务卡片记账日期“%2$s”。", "FaChangeBillSubmitOp_13", "fi-fa-opplugin", new Object[0]);
        //%1$s：使用状态“%2$s”不是明细数据。
        String useStatusNotLeafMsg = ResManager.loadKDString("%1$s：使用状态“%2$s”不是明细数据。", "FaChangeBillSubmitOp_14", "fi-fa-opplugin", new Object[0]);
        //实物卡片“%s”不是就绪状态。
        String cardNotReadyMsg = ResManager.loadKDString("实物卡片“%s”不是就绪状态。", "FaChangeBillSubmitOp_15", "fi-fa-opplugin", new Object[0]);
        //不能变更为0
        String assetAmountZeroMsg = ResManager.loadKDString("%s：资产数量不能变更为0。", "FaChangeBillSubmitOp_16", "fi-fa-opplugin", new Object[0]);
        //存在卡片已使用未来适用，不可以进行追溯调整
        String dynamicCardRetroMsg = ResManager.loadKDString("%s：存在卡片已使用未来适用，不可以进行追溯调整。", "FaChangeBillSubmitOp_17", "fi-fa-opplugin", new Object[0]);
        //存在工作量法与非工作量法相互转换
        String workloadMethodSwitchMsg = ResManager.loadKDString("%s：存在工作量法与非工作量法相互转换。", "FaChangeBillSubmitOp_18", "fi-fa-opplugin", new Object[0]);
        //%s：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。
        String capitDateBeforeFirstYearMsg = ResManager.loadKDString("%s：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。", "FaChangeBillSubmitOp_19", "fi-fa-opplugin", new Object[0]);
        //%s：变更后日期不能晚于变更单记账日期，请检查。
        String capitDateAfterChangeDateMsg = ResManager.loadKDString("%s：变更后日期不能晚于变更单记账日期，请检查。", "FaChangeBillSubmitOp_20", "fi-fa-opplugin", new Object[0]);
        //存在按日折旧法与非按日折旧法相互转换
        String dayMethodSwitchMsg = ResManager.loadKDString("%s：存在按日折旧法与非按日折旧法相互转换。", "FaChangeBillSubmitOp_27", "fi-fa-opplugin", new Object[0]);
        //卡片新增当期已做合并，不允许做影响折旧的变更。
        String mergedInCurPeriodMsg = ResManager.loadKDString("%s：卡片新增当期已做合并，不允许做影响折旧的变更。", "FaChangeBillSubmitOp_28", "fi-fa-opplugin", new Object[0]);

        //未来适用，业务日期不能小于账簿启用期间第一天“%s”。
        String bizDateBeforeBookEnableMsg = ResManager.loadKDString("%1$s：未来适用时业务日期不能小于账簿启用期间第一天“%2$s”。", "FaChangeBillSubmitOp_30", "fi-fa-opplugin", new Object[0]);
        //%s：不允许将资本化日期变更为空。
        String capitDateEmptyMsg = ResManager.loadKDString("%s：不允许将资本化日期变更为空。", "FaChangeBillSubmitOp_31", "fi-fa-opplugin", new Object[0]);
        // 不允许将新增时折旧规则变更为空
        String addDepreRuleEmptyMsg = ResManager.loadKDString("%s：不允许将新增时折旧规则变更为空。", "FaChangeBillSubmitOp_32", "fi-fa-opplugin", new Object[0]);
        //按日折旧方法下，新增时折旧规则只能为“当日计提”。
        String dayMethodAddRuleMsg = ResManager.loadKDString("%s：按日折旧方法下，新增时折旧规则只能为“当日计提”。", "FaChangeBillSubmitOp_34", "fi-fa-opplugin", new Object[0]);
        // 非按日折旧方法下，新增时折旧规则只能为“当月计提”或“次月计提”。
        String monthMethodAddRuleMsg = ResManager.loadKDString("%s：非按日折旧方法下，新增时折旧规则只能为“当月计提”或“次月计提”。", "FaChangeBillSubmitOp_36", "fi-fa-opplugin", new Object[0]);
        // 主账簿分录第1行
        String mainRowName = ResManager.loadKDString("主账簿分录第%s行", "FaChangeBillSubmitOp_21", "fi-fa-opplugin", new Object[0]);
        // 副账簿分录第1行
        String assistRowName = ResManager.loadKDString("副账簿分录第%s行", "FaChangeBillSubmitOp_22", "fi-fa-opplugin", new Object[0]);
        // %s：非工作量法卡片不允许变更寿命单位
        String workloadUnitMsg = ResManager.loadKDString("%s：非工作量法卡片不允许变更寿命单位。", "FaChangeBillSubmitOp_38", "fi-fa-opplugin", new Object[0]);
        // %s：计提折旧开启时，“折旧方法”和“新增时折旧规则”必填。
        String depreConfigMissingMsg = ResManager.loadKDString("%s：计提折旧开启时，“折旧方法”和“新增时折旧规则”必填。", "FaChangeBillSubmitOp_39", "fi-fa-opplugin", new Object[0]);

        // Second pass. Each bill collects its row errors in its own set, and the clear, merge and
        // restart checks add their messages separately.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject changeType = bill.getDynamicObject("changetype");
            // When the change type is the preset workload method change, the checks against
            // switching between workload and non-workload methods, or between day and non-day
            // methods, are skipped for this bill.
            boolean isSystemPreChange4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
            Date changeDate = bill.getDate("changedate");
            DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
            Set<Long> periods = new HashSet<>();
            // Becomes true when any real entry has no financial entry. Such a bill skips the whole
            // per-row check block, but not the first and last passes.
            boolean finEntrysEmpty = false;
            for (DynamicObject realEntry : realEntries) {
                DynamicObjectCollection finEntrys = realEntry.getDynamicObjectCollection("finentry");
                if (!finEntrys.isEmpty()) {
                    DynamicObject finEntry = finEntrys.get(0);
                    DynamicObject curPeriod = finEntry.getDynamicObject(Fa.dot("fincard", "period"));
                    // A real entry whose financial card has no period is left out of the period
                    // set but does not mark the bill as empty.
                    if (curPeriod == null) {
                        continue;
                    }
                    periods.add(curPeriod.getLong("id"));
                } else {
                    finEntrysEmpty = true;
                }
            }
            if (!finEntrysEmpty) {
                // Loads all the bill's financial periods in one call. Both the current-period card
                // test and the current-maintenance test read from this map.
                Map<Object, DynamicObject> periodId2Period = BusinessDataServiceHelper.loadFromCache("bd_period", new QFilter[]{new QFilter("id", "in", periods)});
                // Safe to call here because every real entry is known to have at least one
                // financial entry. The result holds real card ids whose financial period contains
                // the change date.
                Set<Object> newRealCardId = collectCurrentPeriodNewRealCardIds(realEntries, changeDate, periodId2Period);
                DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");

                assetCateIds.addAll(collectAssetCategoryIds(fieldEntries));

                long orgId = (long) bill.get("org_id");
                List<DynamicObject> normalAssetBooks = orgId2NormalAssetBooks.get(orgId);
                Map<Long, DynamicObject> nextPeriods = getDepUseNextPeriod(normalAssetBooks);
                // Each normal book of the org must have its own depreciation use; Collectors.toMap
                // throws IllegalStateException when two books share one.
                Map<Object, Object> depreUse_PeriodType = normalAssetBooks.stream().collect(Collectors.toMap(v -> v.get(Fa.id("depreuse")), v -> v.get(Fa.id("periodtype"))));
                // Per financial period, the real-card master ids of future-applied rows whose card
                // is being maintained in that same period. It is the input for the current-period
                // merge lookup below.
                Map<Long, Set<Long>> periodId2RealMasterIdsMap = new HashMap<>(16);
                //key是账簿，值为卡片id集合
                Map<Long, Set<Long>> realCardMap = new HashMap<>(fieldEntries.size());
                // 收集未来适用的变更项：当期维护中的卡片及各账簿下的卡片
                for (DynamicObject fieldEntry : fieldEntries) {
                    boolean isAdjustdepre = fieldEntry.getBoolean("isadjustdepre1");
                    // Only future-applied rows feed the two maps; other rows take part only in the
                    // main row loop.
                    if (!isAdjustdepre) {
                        continue;
                    }
                    DynamicObject finCard = fieldEntry.getDynamicObject("fincard1");
                    long periodId = finCard.getLong(Fa.id("period"));
                    long bizPeriodId = finCard.getLong(Fa.id("bizperiod"));
                    // The lookup uses only periods loaded from the bill's first financial entries.
                    // A card whose period is missing there skips the current-maintenance test but
                    // still goes into realCardMap.
                    DynamicObject finPeriodObj = periodId2Period.get(finCard.getLong(Fa.id("period")));
                    if (finPeriodObj != null) {
                        Timestamp startDate = new Timestamp(finPeriodObj.getDate("begindate").getTime());
                        Timestamp endDate = new Timestamp(finPeriodObj.getDate("enddate").getTime());
                        // 当前期间维护中的卡片ID
                        if (periodId == bizPeriodId && periodId != 0L && !changeDate.before(startDate) && !changeDate.after(endDate)) {
                            Set<Long> realMasterIds = periodId2RealMasterIdsMap.get(periodId);
                            if (CollectionUtils.isEmpty(realMasterIds)) {
                                realMasterIds = new HashSet<>(16);
                                periodId2RealMasterIdsMap.put(periodId, realMasterIds);
                            }
                            realMasterIds.add(finCard.getLong("realcardmasterid"));
                        }
                    }
                    long depreuseId = fieldEntry.getLong("depreuse1_id");
                    Set<Long> ids = realCardMap.get(depreuseId);
                    if (ids == null) {
                        ids = new HashSet<>(10);
                        realCardMap.put(depreuseId, ids);
                    }
                    ids.add(fieldEntry.getDynamicObject("realcard1").getLong("masterid"));
                }
                //卡片ID集合，这些资产当期有合并业务
                //过滤出当前期间维护的数据中，做了合并处理的卡片
                Set<Long> curPeriodHasMergeInRealMasterIds = FaBizUtils.filterHasCurPeriodBizFinIds(periodId2RealMasterIdsMap, "fa_mergebill");

                Map<Long, Set<Long>> initDynCardMap = new HashMap<>(fieldEntries.size());
                // One query per depreciation use, each limited to that use's master ids.
                for (Map.Entry<Long, Set<Long>> entry : realCardMap.entrySet()) {
                    // try-with-resources closes the DataSet even if reading a row fails.
                    try (DataSet ds = QueryServiceHelper.queryDataSet("", "fa_card_dynamic", "realcard.id realcard, depreuse.id depreuse",
                            new QFilter[]{new QFilter("entityname", "=", "fa_card_fin"),
                                    new QFilter("depreuse", "=", entry.getKey()),
                                    new QFilter("realcard", "in", entry.getValue())}, null)) {
                        Row row = null;
                        while (ds.hasNext()) {
                            row = ds.next();
                            // Builds depreciation use → real card ids that have financial dynamic
                            // records. Only those cards are held to the financial-accounting-date
                            // check.
                            Set<Long> ids = initDynCardMap.get(row.getLong("depreuse"));
                            if (ids == null) {
                                ids = new HashSet<>(10);
                                initDynCardMap.put(row.getLong("depreuse"), ids);
                            }
                            ids.add(row.getLong("realcard"));
                        }

                    }
                }

                //实物卡片ID -> 最早的日期
                Map<Object, Date> realIdDateMap = new HashMap<>();

                // Keyed "depreuseId_masterId". Only the first future-applied row per key is
                // stored, so a card's later rows in the same book do not replace its business
                // date.
                Map<String, Map<String, Object>> depUseIdRCardMasterIdInfoMap = new HashMap<>(16);
                // Makes sure the date-range checks for future-applied rows run once per book and
                // card, even when that pair has several changed fields.
                Set<String> checkedBookCards = new HashSet<>();
                // This value is unboxed when compared with each row's depreciation use, so every
                // org that reaches here needs a main book.
                Long mainBookDepreUseId = mainBookDepreUseMap.get(orgId);
                long mainCardId = 0;
                // Row-label counters. The main counter goes up only when the card differs from the
                // previous main-book row, and the assistant counter goes up when the card or the
                // book differs. For example, main rows for cards A, A, B are labelled 1, 1, 2.
                int mainSeq = 0;
                long otherCardId = 0;
                long otherDepreUseId = 0;
                int otherSeq = 0;
                List<Long> sourceMasterIdList = getMasterIdList(fieldEntries);
                // Master id → depreciation uses in which the card has dynamic data. cardIsDynamic
                // reads it to block retrospective changes on such cards.
                Map<Long, List<Long>> dynamicMap = FaChangeBillUtil.getDynamicMapList(sourceMasterIdList);
                Map<Long, DynamicObject> finCardExtraMap = loadFinCardExtraMap(fieldEntries);
                // Built after the extra map, because it also collects the method ids stored on the
                // financial cards.
                Map<Long, String> depreMethodId2Type = loadDepreMethodTypeMap(fieldEntries, finCardExtraMap);
                // 校验错误消息集合
                Set<String> errorMsgSet = new HashSet<>(16);
                // 变更单据来源
                String sourceType = bill.getString("sourcetype");
                for (DynamicObject fieldEntry : fieldEntries) {
                    String field = fieldEntry.getString("field");
                    // The field value has the form "entity.property", for example
                    // "fa_card_fin.depremethod". It must contain a dot, or split[1] is out of
                    // range.
                    String[] split = field.split("\\.");
                    String cardType = split[0];
                    String propName = split[1];
                    //主账簿：分录第1行，行号变更了，index才会+1
                    long rCardId = fieldEntry.getLong("realcard1_id");
                    long depreuseId = fieldEntry.getLong("depreuse1_id");
                    // Compares the row's depreciation use with the org's main-book depreciation
                    // use.
                    boolean isMain = depreuseId == mainBookDepreUseId;
                    if (isMain) {
                        if (rCardId != mainCardId) {
                            mainCardId = rCardId;
                            mainSeq += 1;
                        }
                    } else if (rCardId != otherCardId || depreuseId != otherDepreUseId) {
                        otherCardId = rCardId;
                        otherDepreUseId = depreuseId;
                        otherSeq += 1;
                    }

                    // For example, the third main-book card gives "主账簿分录第3行"; assistant rows use
                    // their own counter.
                    String rowName = isMain ? String.format(mainRowName, mainSeq) : String.format(assistRowName, otherSeq);
                    Date finAccountDate = fieldEntry.getDynamicObject("fincard1").getDate("finaccountdate");

                    if (Fa.dot("fa_card_real", "assetamount").equals(field)) {
                        String assetAmountStr = fieldEntry.getString("aftervalue");
                        if (StringUtils.isNotEmpty(assetAmountStr)) {
                            // The new quantity is parsed as a double. Values such as "0" or "-1"
                            // produce an error, and an empty value is not checked.
                            double assetAmount = Double.parseDouble(assetAmountStr);
                            if (0 >= assetAmount) {
                                errorMsgSet.add(String.format(assetAmountZeroMsg, rowName));
                            }
                        }
                    }
                    DynamicObject realCardObj = fieldEntry.getDynamicObject("realcard1");
                    // Unboxed in the next condition, so every org in the batch needs an entry.
                    Boolean enable = enableCurPeriodSplit.get(orgId);
                    // 不启用当期维护业务则需要校验当期新增卡片的变更项
                    if (!enable && newRealCardId.contains(rCardId) && notAllowedChangeItems.contains(field)) {
                        errorMsgSet.add(String.format(curPeriodNewCardMsg, realCardObj.getString("number")));
                        continue;
                    }
                    DynamicObject finCard = fieldEntry.getDynamicObject("fincard1");
                    // The book's enable-period start date for this org and depreciation use. For
                    // real-card fields it is replaced further down.
                    Date bookEnablePeriodBeginDate = orgDepreuseId2EnablePeriodBeginDateMap.get(orgId + "_" + depreuseId);
                    DynamicObject finCardExtra = finCardExtraMap.get(finCard.getLong("id"));
                    // Read from the queried financial card rather than from the entry's reference,
                    // and null when the card was not returned.
                    Date capitDate = finCardExtra != null ? finCardExtra.getDate("capitdate") : null;
                    Date bizDate = fieldEntry.getDate("bizdate1");
                    boolean isadjustdepre = fieldEntry.getBoolean("isadjustdepre1");
                    DynamicObject nextPeriod = nextPeriods.get(depreuseId);

                    // A row without a business date is reported once and gets none of the other
                    // checks.
                    if (bizDate == null) {
                        // 业务日期不能为空
                        errorMsgSet.add(String.format(bizDateEmptyMsg, rowName));
                        continue;
                    }

                    String bizstatus = realCardObj.getString("bizstatus");
                    // Only cards whose business status is READY or CHG may be changed; any other
                    // status stops this row's checks.
                    if (!bizstatus.equals(BizStatusEnum.READY.name()) && !bizstatus.equals(BizStatusEnum.CHG.name())) {
                        //实物卡片“%s”不是就绪状态
                        errorMsgSet.add(String.format(cardNotReadyMsg, realCardObj.getString("number")));
                        continue;
                    }

                    // 当前财务卡片折旧方法的类型
                    DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
                    String depreMethodType;
                    // The method type is an empty string when the card has no method, so the type
                    // "5" and day-set tests below are both false for that card.
                    if (depreMethod == null) {
                        depreMethodType = "";
                    } else {
                        depreMethod = BusinessDataServiceHelper.loadSingleFromCache(depreMethod.getPkValue(), "fa_depremethod", "type");
                        depreMethodType = depreMethod.getString("type");
                    }

                    //使用状态只能选择明细
                    if (Fa.dot("fa_card_real", "usestatus").equals(field)) {
                        String useStatusIdStr = fieldEntry.getString("aftervalue");
                        if (StringUtils.isNotEmpty(useStatusIdStr)) {
                            // The new value is the id of a use status. Only leaf statuses are
                            // accepted, and an id that cannot be loaded is not reported.
                            DynamicObject useStatus = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(useStatusIdStr), "fa_usestatus", Fa.join(",", "number", "isleaf"));
                            if (useStatus != null && !useStatus.getBoolean("isleaf")) {
                                errorMsgSet.add(String.format(useStatusNotLeafMsg, rowName, useStatus.getString("number")));
                            }
                        }
                    }
                    // 工作量法变更为不计提折旧时，本期不能已维护工作量
                    if (Fa.dot("fa_card_fin", "isdepre").equals(field) && "5".equals(depreMethodType)) {
                        String aftValueStr = fieldEntry.getString("aftervalue");
                        // "true" in any case, or "1", means depreciation is on. Anything else,
                        // including empty, is taken as off.
                        boolean aftIsDepre = "true".equalsIgnoreCase(aftValueStr) || "1".equals(aftValueStr);
                        //true表示计提折旧，false表示不计提折旧
                        if (!aftIsDepre) {
                            Long periodTypeId = (Long) depreUse_PeriodType.get(depreuseId);
                            // The period is found by business date within the book's period type.
                            // Without a period the workload query cannot run, so the row stops
                            // here.
                            DynamicObject period = PeriodUtil.getPeriodByDate(bizDate, "id", periodTypeId);
                            if (period == null) {
                                errorMsgSet.add(String.format(bizDatePeriodNotFoundMsg, rowName, Fa.getDF().format(bizDate)));
                                continue;
                            }
                            QFilter[] filters = new QFilter[]{
                                    new QFilter("org", "=", orgId),
                                    new QFilter("depreuse", "=", depreuseId),
                                    new QFilter("period", "=", period.getLong("id")),
                                    new QFilter("realcard", "=", realCardObj.getLong("masterid"))};

                            // Any workload record for this org, book, period and card master
                            // blocks turning depreciation off.
                            boolean exists = QueryServiceHelper.exists("fa_workload", filters);
                            if (exists) {
                                errorMsgSet.add(String.format(workloadMaintainedMsg, rowName));
                                continue;
                            }
                        }
                    }

                    // 开启计提折旧变更到计提折旧时，“折旧方法”和“新增时折旧规则”必须填写，且折旧方法和新增时折旧规则（天/月）必须匹配
                    if (Fa.dot("fa_card_fin", "isdepre").equals(field)) {
                        String aftValueStr = fieldEntry.getString("aftervalue");
                        boolean aftIsDepre = "true".equalsIgnoreCase(aftValueStr) || "1".equals(aftValueStr);
                        if (aftIsDepre) {
                            // Checks the method and new-asset rule the card would have after the
                            // whole bill, not only this row. A MISSING result takes priority over
                            // a mismatch.
                            DepreEnableConfigResult configResult = validateDepreEnableConfig(finCard, fieldEntries, finCardExtraMap, depreMethodId2Type);
                            if (configResult == DepreEnableConfigResult.MISSING) {
                                //开启时，“折旧方法”和“新增时折旧规则”必填
                                errorMsgSet.add(String.format(depreConfigMissingMsg, rowName));
                            } else if (configResult == DepreEnableConfigResult.UNMATCH_DAY) {
                                // 按日折旧方法下，新增时折旧规则只能为“当日计提”
                                errorMsgSet.add(String.format(dayMethodAddRuleMsg, rowName));
                            } else if (configResult == DepreEnableConfigResult.UNMATCH_MONTH) {
                                // 非按日折旧方法下，新增时折旧规则只能为“当月计提”或“次月计提”
                                errorMsgSet.add(String.format(monthMethodAddRuleMsg, rowName));
                            }
                        }
                    }
                    // 影响折旧的变更项
                    if (FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(field)) {
                        //实物卡片的变更项取所有账簿中最晚的启用期间开始日期
                        if ("fa_card_real".equals(cardType)) {
                            // Takes the latest enable date after dropping the time part, and it
                            // reads every book of every org loaded for the batch. For example,
                            // enable dates in month 1 and month 7 give the month 7 date.
                            Optional<Date> optional = orgDepreuseId2EnablePeriodBeginDateMap.values().stream().map(DateUtil::stripTime).max(Date::compareTo);
                            if (optional.isPresent()) {
                                bookEnablePeriodBeginDate = optional.get();
                            }
                        }
                        // Built the same way as the key of the future-applied map, so both track
                        // one book-and-card pair.
                        String bookCardKey = depreuseId + "_" + realCardObj.getLong("masterid");
                        if (isadjustdepre) {
                            // Without a next period, a future-applied row's business date may not
                            // be later than the bill's change date.
                            if (nextPeriod == null) {
                                if (bizDate.compareTo(changeDate) > 0) {
                                    // 业务日期不能大于记账日期
                                    errorMsgSet.add(String.format(bizDateAfterChangeDateMsg, rowName));
                                    continue;
                                }
                            }
                            // Set.add returns true only on the first row of a book-and-card pair,
                            // so the checks inside run once per pair.
                            if (checkedBookCards.add(bookCardKey)) {
                                // The accounting date is cut to the start of its day. A business
                                // date earlier that same day still passes.
                                Date parseFinDate = DateUtil.getCurrentDayStart(finAccountDate);
                                Date nextEndDate = nextPeriod == null ? null : nextPeriod.getDate("enddate");
                                OperateOption option = getOption();
                                // 已确认累计折旧或折旧额变更的卡片不校验财务卡片记账日期
                                String accumCheckedkey =
                                        "ACCUM_DEP_OR_DEP_AMOUNT_CHG_CHECKED_" + depreuseId + "_" + realCardObj.getLong("masterid");
                                // Presence of the option variable alone, whatever its value, turns
                                // off the accounting-date check for this book and card.
                                boolean isAccumChecked = option.getVariables().containsKey(accumCheckedkey);

                                if (!isAccumChecked) {
                                    // Only cards with financial dynamic records in this book are
                                    // held to the accounting-date rule.
                                    if (initDynCardMap.get(depreuseId) != null) {
                                        if (initDynCardMap.get(depreuseId).contains(realCardObj.getLong("masterid"))
                                                && parseFinDate != null && bizDate.compareTo(parseFinDate) < 0) {
                                            // %1$s：业务日期不能小于财务卡片记账日期“%2$s”
                                            errorMsgSet.add(String.format(bizDateBeforeFinAccountDateMsg, rowName, Fa.getDF().format(finAccountDate)));
                                            continue;
                                        }
                                    }
                                }

                                // The business date must not be earlier than the capitalization
                                // date on the queried financial card.
                                if (bizDate.compareTo(capitDate) < 0) {
                                    String capitDateStr = DateUtil.getShortDate().format(capitDate);
                                    //%1$s：业务日期不能小于资本化日期“%2$s”
                                    errorMsgSet.add(String.format(bizDateBeforeCapitDateMsg, rowName, capitDateStr));
                                    continue;
                                }
                                // The business date must not go past the end of the period after
                                // the book's current period; without one, the change-date rule above holds.
                                if (nextEndDate != null && bizDate.compareTo(nextEndDate) > 0) {
                                    String nextEndDateStr = DateUtil.getShortDate().format(nextEndDate);
                                    //%1$s：业务日期不能大于下期期间结束日期“%2$s”
                                    errorMsgSet.add(String.format(bizDateAfterNextPeriodMsg, rowName, nextEndDateStr));
                                    continue;
                                }
                                //未来适用时，业务日期必须大于等于账簿启用期间的第一天
                                if (bookEnablePeriodBeginDate != null && bizDate.compareTo(bookEnablePeriodBeginDate) < 0) {
                                    String enablePeriodBeginDate = DateUtil.getShortDate().format(bookEnablePeriodBeginDate);
                                    //%1$s：未来适用时业务日期不能小于账簿启用期间第一天“%2$s”
                                    errorMsgSet.add(String.format(bizDateBeforeBookEnableMsg, rowName, enablePeriodBeginDate));
                                    continue;
                                }
                            }

                            // Runs for every future-applied row, not only the first per book and
                            // card. The business date must fall inside some period of the book's
                            // period type, ends included.
                            boolean exists = QueryServiceHelper.exists("bd_period", new QFilter[]{
                                    new QFilter("periodtype", "=", depreUse_PeriodType.get(depreuseId)),
                                    new QFilter("begindate", "<=", bizDate),
                                    new QFilter("enddate", ">=", bizDate)
                            });
                            if (!exists) {
                                //业务日期对应的期间不存在
                                errorMsgSet.add(String.format(bizDateNoDeprePeriodMsg, rowName, Fa.getDF().format(bizDate)));
                            }
                        } else {
                            // 资本化日期
                            Date traceDate = capitDate;
                            if ("fa_card_fin.capitdate".equalsIgnoreCase(field)) {
                                try {
                                    String dateStr = fieldEntry.getString("aftervalue");
                                    if (StringUtils.isNotEmpty(dateStr)) {
                                        // A value that cannot be parsed is rethrown unchecked and
                                        // ends the whole validation.
                                        traceDate = Fa.getDF().parse(dateStr);
                                    }
                                } catch (ParseException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            // Same inclusive period test as in the future-applied branch, but
                            // applied to the capitalization date.
                            boolean exists = QueryServiceHelper.exists("bd_period", new QFilter[]{
                                    new QFilter("periodtype", "=", depreUse_PeriodType.get(depreuseId)),
                                    new QFilter("begindate", "<=", traceDate),
                                    new QFilter("enddate", ">=", traceDate)
                            });
                            if (!exists) {
                                //%1$s：根据资本化日期“%2$s”找不到期间，不满足计提折旧所需的数据条件，请维护该日期对应的期间数据。
                                errorMsgSet.add(String.format(capitDateNoDeprePeriodMsg, rowName, Fa.getDF().format(traceDate)));
                            }
                        }

                        // Picks the date that feeds realIdDateMap: the business date for
                        // future-applied rows, otherwise the capitalization date or its new value.
                        Date date = capitDate;
                        if (isadjustdepre) {
                            date = bizDate;
                            // 同一个账簿不同变更项去重
                            String futureKey = depreuseId + "_" + realCardObj.getLong("masterid");
                            if (!depUseIdRCardMasterIdInfoMap.containsKey(futureKey)) {
                                Map<String, Object> valueMap = new HashMap<>(2);
                                valueMap.put("number", realCardObj.getString("number"));
                                valueMap.put("bizdate1", date);
                                depUseIdRCardMasterIdInfoMap.put(futureKey, valueMap);
                            }
                        } else {
                            if ("fa_card_fin.capitdate".equalsIgnoreCase(field)) {
                                String dateStr = fieldEntry.getString("aftervalue");
                                // Parses with the "yyyy-MM-dd" pattern. An empty value keeps the
                                // current capitalization date.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    if (StringUtils.isNotEmpty(dateStr)) {
                                        date = format.parse(dateStr);
                                    }
                                } catch (ParseException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                        // Keeps the earliest date per card. For example, rows dated the 20th and
                        // the 5th leave the 5th.
                        if (!realIdDateMap.containsKey(rCardId) || date.compareTo(realIdDateMap.get(rCardId)) < 0) {
                            realIdDateMap.put(rCardId, date);
                        }

                        Long realMasterId = finCard.getLong("realcardmasterid");
                        // A card merged in its current maintained period may not have any
                        // depreciation-affecting change, whichever branch the row took.
                        if (curPeriodHasMergeInRealMasterIds.contains(realMasterId)) {
                            //卡片已做合并，不允许做影响折旧的变更
                            errorMsgSet.add(String.format(mergedInCurPeriodMsg, rowName));
                        }
                    }

                    long masterId = fieldEntry.getDynamicObject("realcard1").getLong("masterid");

                    boolean canAdjust = FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(field);
                    // True when the card already has dynamic data in this book, meaning
                    // future-applied records exist for it.
                    boolean isDynamic = cardIsDynamic(masterId, depreuseId, dynamicMap);
                    if (isDynamic) {
                        // A retrospective change of a depreciation-affecting field on such a card
                        // is rejected, and break ends the row loop for this bill. The clear, merge
                        // and restart checks still run afterwards.
                        if (!isadjustdepre && canAdjust) {
                            //存在卡片已使用未来适用，不可以进行追溯调整
                            errorMsgSet.add(String.format(dynamicCardRetroMsg, rowName));
                            break;
                        }
                    }
                    if ("fa_card_fin".equalsIgnoreCase(cardType) && propName.equals("depremethod")) {
                        if (!isSystemPreChange4Workload) {
                            // Both values are read as method ids.
                            Long befDepre = fieldEntry.getLong("beforevalue");
                            Long afterDepre = fieldEntry.getLong("aftervalue");
                            Set<Object> allWorkLoad = FaChangeBillUtil.getAllTypeIsWorkLoad();

                            // Moving into or out of a workload-type method is rejected unless the
                            // id stays the same.
                            if (allWorkLoad.contains(befDepre) || allWorkLoad.contains(afterDepre)) {
                                if (!befDepre.equals(afterDepre)) {
                                    //存在工作量法与非工作量法相互转换
                                    errorMsgSet.add(String.format(workloadMethodSwitchMsg, rowName));
                                    break;
                                }
                            }
                            if (!befDepre.equals(afterDepre)) {
                                // True when exactly one of the two ids is a day-based method. For
                                // example, a day method changed to a monthly one fails, while two
                                // day methods pass.
                                if (allDayDepreIds.contains(befDepre) && !allDayDepreIds.contains(afterDepre)
                                        || !allDayDepreIds.contains(befDepre) && allDayDepreIds.contains(afterDepre)) {
                                    //存在按日折旧法与非按日折旧法相互转换
                                    errorMsgSet.add(String.format(dayMethodSwitchMsg, rowName));
                                    break;
                                }
                            }
                        }
                    }

                    // 寿命单位（非工作量法）
                    if (Fa.dot("fa_card_fin", "workloadunit").equals(field) && !"5".equals(depreMethodType)) {
                        boolean isChangeWorkLoad = checkChangeAftFinDepMethodIsWorkLoad(fieldEntries, finCard);
                        if (!isChangeWorkLoad) {
                            errorMsgSet.add(String.format(workloadUnitMsg, rowName));
                            continue;
                        }
                    }

                    // 校验资本化日期变更不能为空
                    if ("fa_card_fin.capitdate".equalsIgnoreCase(field)) {
                        String afterValue = fieldEntry.getString("aftervalue");
                        // An empty new capitalization date is rejected and the row's remaining
                        // checks are skipped.
                        if (StringUtils.isEmpty(afterValue)) {
                            errorMsgSet.add(String.format(capitDateEmptyMsg, rowName));
                            continue;
                        }
                    }

                    // 新增时折旧规则
                    if ("fa_card_fin.adddeprerule".equalsIgnoreCase(field)) {
                        String afterValue = fieldEntry.getString("aftervalue");
                        if (StringUtils.isEmpty(afterValue)) {
                            // 不允许将新增时折旧规则变更为空
                            errorMsgSet.add(String.format(addDepreRuleEmptyMsg, rowName));
                            continue;
                        }
                        // A value that is not a number throws NumberFormatException here.
                        long afterRuleId = Long.parseLong(afterValue);
                        // Checked against the card's current method type, not against a method
                        // changed elsewhere in the bill. validateDepreEnableConfig covers that
                        // combined case only when depreciation is being turned on.
                        if (DepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
                            // 按日折旧：当日计提
                            if (2395831382766254080L != afterRuleId) {
                                errorMsgSet.add(String.format(dayMethodAddRuleMsg, rowName));
                            }
                        } else {
                            // 当月计提或次月计提
                            if (2395830650767931392L != afterRuleId && 2395831270073818112L != afterRuleId) {
                                errorMsgSet.add(String.format(monthMethodAddRuleMsg, rowName));
                            }
                        }
                    }

                    // The remaining checks apply only to capitalization-date rows.
                    if (!"fa_card_fin.capitdate".equalsIgnoreCase(field)) {
                        continue;
                    }

                    Date compareDate = orgToCompareDate.get(orgId);
                    Date afterCapitDate = new Date();
                    String afterDate = fieldEntry.getString("aftervalue");
                    // If parsing fails, afterCapitDate keeps the current time. An empty value is
                    // excluded by the isNotEmpty tests below.
                    try {
                        final SimpleDateFormat datePattern = new SimpleDateFormat("yyyy-MM-dd");
                        afterCapitDate = datePattern.parse(afterDate);
                    } catch (ParseException ignored) {
                    }

                    // The new date must lie between the org's compare date and the bill's change
                    // date. Either failure stops this bill's row loop.
                    if (afterCapitDate.before(compareDate) && StringUtils.isNotEmpty(afterDate)) {
                        errorMsgSet.add(String.format(capitDateBeforeFirstYearMsg, rowName));
                        break;
                    } else if (changeDate.compareTo(afterCapitDate) < 0 && StringUtils.isNotEmpty(afterDate)) {
                        errorMsgSet.add(String.format(capitDateAfterChangeDateMsg, rowName));
                        break;
                    }
                } // end of loop business-data entry.

                // 校验“卡片清理”业务影响到的未来适用数据
                checkAboutClearBiz(dataEntity, realIdDateMap);
                // 校验“卡片合并”业务影响到的未来适用数据
                checkAboutMergeBill4Future(dataEntity, depUseIdRCardMasterIdInfoMap);
                // 校验“卡片重启”业务影响到的未来适用数据
                checkAboutReStartBiz(dataEntity, realIdDateMap);

                if (errorMsgSet.size() > 0) {
                    // Joins the row errors with no separator into one message for the bill.
                    addErrorMessage(dataEntity, String.join("", errorMsgSet));
                }
            }
        }
        if (assetCateIds.isEmpty()) {
            return;
        }

        // Loads every book of the batch's orgs, not only normal ones, so each book's depreciation
        // system is checked.
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", Fa.comma("id", "org",
                        Fa.dot("depreuse", "id"), Fa.dot("depreuse", "name"), Fa.dot("depresystem", "id"),
                        Fa.dot("depresystem", "name")),
                new QFilter("org", "in", orgIds).toArray());
        Object[] depreSystemIdArr = books.stream().map(v -> v.get(Fa.dot("depresystem", "id"))).toArray();
        // Policy data is fetched once for all depreciation systems and then shared among the
        // books.
        Map<Object, List<Tuple<String, DynamicObject>>> depreSystemId_assetPolicyInfo = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depreSystemIdArr);
        Map<Object, List<AssetPolicyEntry>> orgId_assetPolicyEntries = new HashMap<>();
        // Groups one entry per book under its org, so a bill is checked against every book of its
        // org.
        for (DynamicObject book : books) {
            // 按组织归集各账簿准则体系下的资产分类政策
            Object orgId = book.get("org");
            if (!orgId_assetPolicyEntries.containsKey(orgId)) {
                orgId_assetPolicyEntries.put(orgId, new ArrayList<>());
            }
            List<AssetPolicyEntry> assetPolicyEntryLst = orgId_assetPolicyEntries.get(orgId);
            List<Tuple<String, DynamicObject>> assetPolicyInfo = depreSystemId_assetPolicyInfo.get(book.get(Fa.dot("depresystem", "id")));
            AssetPolicyEntry assetPolicyEntry = new AssetPolicyEntry();
            assetPolicyEntry.assetPolicyInfo = assetPolicyInfo;
            assetPolicyEntry.depreSystemName = book.getString(Fa.dot("depresystem", "name"));
            assetPolicyEntry.depreuseName = book.getString(Fa.dot("depreuse", "name"));
            assetPolicyEntryLst.add(assetPolicyEntry);
        }
        DynamicObject[] assetCates = BusinessDataServiceHelper.load("fa_assetcategory", "id,name,longnumber", new QFilter("id", "in", assetCateIds).toArray());
        // Categories are keyed by id so that both the before and the after id of a change can be
        // resolved.
        Map<Long, DynamicObject> assetCateMap = Stream.of(assetCates).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Every bill gets an entry, even with no category change. Such an entry simply
            // produces no messages.
            ChangeBillPOJO assetCatChange = new ChangeBillPOJO();
            assetCatChange.dataEntity = dataEntity;
            assetCatChange.assetPolicyEntries = orgId_assetPolicyEntries.get(bill.get("org_id"));
            DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldEntry : fieldEntries) {
                String field = fieldEntry.getString("field");
                String[] split = field.split("\\.");
                if ("fa_card_fin".equalsIgnoreCase(split[0]) && split[1].equalsIgnoreCase("assetcat")) {
                    long bfrCatId = (long) FaChangeBillUtil.parseValue(field, fieldEntry.getString("beforevalue"));
                    long aftCatId = (long) FaChangeBillUtil.parseValue(field, fieldEntry.getString("aftervalue"));
                    // A cleared category, parsed as zero or less, is not checked.
                    if (aftCatId > 0) {
                        // 只对变更后的资产分类做校验，排除清空的情况
                        AssetCatChangeEntry assetCatChangeEntry = new AssetCatChangeEntry();
                        assetCatChangeEntry.assetName = fieldEntry.getDynamicObject("realcard1").getString("assetname");
                        assetCatChangeEntry.beforeCate = assetCateMap.get(bfrCatId);
                        assetCatChangeEntry.afterCate = assetCateMap.get(aftCatId);
                        assetCatChange.cateEntries.add(assetCatChangeEntry);
                    }
                }
            }
            changeBillPojoLst.add(assetCatChange);
        }
        // 校验资产分类变更前后在各准则体系下是否有对应的折旧政策
        for (ChangeBillPOJO assetCatChange : changeBillPojoLst) {
            // Each missing policy becomes its own error message on the bill.
            List<String> msgLst = assetCatChange.validate();
            if (!msgLst.isEmpty()) {
                for (String msg : msgLst) {
                    addErrorMessage(assetCatChange.dataEntity, msg);
                }
            }
        }
    }

    /**
     * Looks through the bill for an entry on the same financial card that changes its depreciation
     * method. It returns true when the new method's type is "5". It returns false as soon as such
     * an entry's method cannot be loaded, and also when no entry matches.
     */
    private static boolean checkChangeAftFinDepMethodIsWorkLoad(DynamicObjectCollection fieldEntries, DynamicObject finCard) {
        for (DynamicObject entry : fieldEntries) {
            long finCardId = entry.getLong(Fa.id("fincard1"));
            if (finCard.getLong("id") == finCardId && Fa.dot("fa_card_fin", "depremethod").equals(entry.getString("field"))) {
                Long afterValue = entry.getLong("aftervalue");
                DynamicObject depreMethod = BusinessDataServiceHelper.loadSingleFromCache(afterValue, "fa_depremethod", "type");
                if (depreMethod == null) {
                    return false;
                }
                String depreMethodType = depreMethod.getString("type");
                if ("5".equals(depreMethodType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Outcome of comparing a new-asset rule id with a depreciation method type.
     * validateDepreEnableConfig maps it onto DepreEnableConfigResult.
     */
    enum AddRuleMatchResult {
        MATCH,
        UNMATCH_DAY,
        UNMATCH_MONTH
    }

    /**
     * 校验新增时折旧规则与折旧方法类型的匹配性。
     *
     * @param depreMethodType 折旧方法的类型
     * @param addDepreRuleId  新增时折旧规则的id
     * @return 返回匹配的结果
     */
    AddRuleMatchResult checkAddDepreRuleMatch(String depreMethodType, long addDepreRuleId) {
        if (DepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
            // 按日折旧：当日计提
            if (2395831382766254080L != addDepreRuleId) {
                return AddRuleMatchResult.UNMATCH_DAY;
            }
        } else {
            // 当月计提或次月计提
            if (2395830650767931392L != addDepreRuleId && 2395831270073818112L != addDepreRuleId) {
                return AddRuleMatchResult.UNMATCH_MONTH;
            }
        }
        return AddRuleMatchResult.MATCH;
    }

    /**
     * Collects both the before and the after category id of every asset-category change, so the
     * policy pass can load both sides in one query.
     */
    Set<Long> collectAssetCategoryIds(DynamicObjectCollection fieldEntries) {
        Set<Long> assetCateIds = new HashSet<>(16);
        for (DynamicObject assetCatFieldEntry : fieldEntries) {
            String field = assetCatFieldEntry.getString("field");
            if (Fa.dot("fa_card_fin", "assetcat").equals(field)) {
                assetCateIds.add((long) FaChangeBillUtil.parseValue(field, assetCatFieldEntry.getString("beforevalue")));
                assetCateIds.add((long) FaChangeBillUtil.parseValue(field, assetCatFieldEntry.getString("aftervalue")));
            }
        }
        return assetCateIds;
    }

    /**
     * 从变更单字段分录中加载财务卡片的扩展信息。
     *
     * @param fieldEntries 单据体字段分录集合
     * @return 以 finCard.id 为 key 的 fa_card_fin 扩展信息对象 Map
     */
    Map<Long, DynamicObject> loadFinCardExtraMap(DynamicObjectCollection fieldEntries) {
        Set<Object> finCardIds = new HashSet<>(fieldEntries.size());
        for (DynamicObject fieldEntry : fieldEntries) {
            DynamicObject finCardRef = fieldEntry.getDynamicObject("fincard1");
            if (finCardRef != null) {
                finCardIds.add(finCardRef.getPkValue());
            }
        }

        Map<Long, DynamicObject> finCardExtraMap = new HashMap<>(finCardIds.size());
        if (!finCardIds.isEmpty()) {
            DynamicObjectCollection finCardDatas = QueryServiceHelper.query("fa_card_fin",
                    Fa.comma("id",
                            "capitdate",
                            "depremethod",
                            "adddeprerule"),
                    new QFilter[]{
                            new QFilter("id", "in", finCardIds)
                    }
            );
            for (DynamicObject obj : finCardDatas) {
                finCardExtraMap.put(obj.getLong("id"), obj);
            }
        }
        return finCardExtraMap;
    }

    /**
     * 加载折旧方法的类型信息，用于校验新增时折旧规则与折旧方法类型的匹配性。
     *
     * @param fieldEntries    变更单字段分录集合
     * @param finCardExtraMap 财务卡片扩展信息 Map（key: finCard.id）
     * @return 折旧方法 id -> 折旧方法 type 的 Map
     */
    Map<Long, String> loadDepreMethodTypeMap(DynamicObjectCollection fieldEntries, Map<Long, DynamicObject> finCardExtraMap) {
        Set<Object> depreMethodIds = new HashSet<>(fieldEntries.size());
        for (DynamicObject extraObj : finCardExtraMap.values()) {
            long methodId = extraObj.getLong("depremethod");
            if (methodId != 0) {
                depreMethodIds.add(methodId);
            }
        }
        for (DynamicObject fieldEntry : fieldEntries) {
            if (Fa.dot("fa_card_fin", "depremethod").equals(fieldEntry.getString("field"))) {
                String aftValue = fieldEntry.getString("aftervalue");
                if (StringUtils.isNotEmpty(aftValue) && !"0".equals(aftValue)) {
                    depreMethodIds.add(Long.parseLong(aftValue));
                }
            }
        }

        Map<Long, String> depreMethodId2Type = new HashMap<>(depreMethodIds.size());
        if (!depreMethodIds.isEmpty()) {
            DynamicObjectCollection methodDatas = QueryServiceHelper.query("fa_depremethod",
                    Fa.comma("id", "type"),
                    new QFilter[]{
                            new QFilter("id", "in", depreMethodIds)
                    }
            );
            for (DynamicObject obj : methodDatas) {
                depreMethodId2Type.put(obj.getLong("id"), obj.getString("type"));
            }
        }
        return depreMethodId2Type;
    }

    /**
     * The caller guarantees that every real entry has a financial entry, so get(0) has an element.
     * A card is collected when the change date falls inside its financial period, both ends
     * included; a card without a period is skipped.
     */
    Set<Object> collectCurrentPeriodNewRealCardIds(DynamicObjectCollection realEntries, Date changeDate, Map<Object, DynamicObject> periodId2Period) {
        Set<Object> newRealCardId = new HashSet<>();
        for (DynamicObject realEntry : realEntries) {
            DynamicObject finEntry = realEntry.getDynamicObjectCollection("finentry").get(0);
            DynamicObject finPeriod = finEntry.getDynamicObject(Fa.dot("fincard", "period"));
            if (finPeriod == null) {
                continue;
            } else {
                Object curPeriodPk = finPeriod.getPkValue();
                DynamicObject curPeriod = periodId2Period.get(curPeriodPk);
                Timestamp startDate = new Timestamp(curPeriod.getDate("begindate").getTime());
                Timestamp endDate = new Timestamp(curPeriod.getDate("enddate").getTime());
                if (!changeDate.before(startDate) && !changeDate.after(endDate)) {
                    newRealCardId.add(realEntry.get("realcard_id"));
                }
            }
        }
        return newRealCardId;
    }

    /**
     * 校验结果枚举。
     */
    enum DepreEnableConfigResult {
        /** 配置完整且匹配 */
        OK,
        /** 配置缺失（折旧方法或新增时折旧规则为空） */
        MISSING,
        /** 日折旧法与新增时折旧规则（天）不匹配 */
        UNMATCH_DAY,
        /** 非日折旧法与新增时折旧规则（月）不匹配 */
        UNMATCH_MONTH
    }

    /**
     * 校验开启计提折旧变更到计提折旧时，“折旧方法”和“新增时折旧规则”是否已配置且匹配。
     * <p>
     * 比对值取自当前变更单中 finCard 相关的字段分录 afterValue；
     * 若分录中未找到对应变更值，则回退到 finCardExtraMap 中的当前业务值。
     * </p>
     *
     * @param finCard         当前行的财务卡片
     * @param fieldEntries    变更单字段分录集合
     * @param finCardExtraMap 财务卡片扩展信息 Map
     * @param depreMethodId2Type 折旧方法 id 到 type 的 Map
     * @return 校验结果
     */
    DepreEnableConfigResult validateDepreEnableConfig(DynamicObject finCard,
                                                     DynamicObjectCollection fieldEntries,
                                                     Map<Long, DynamicObject> finCardExtraMap,
                                                     Map<Long, String> depreMethodId2Type) {
        DynamicObject finCardExtraObj = finCardExtraMap.get(finCard.getLong("id"));
        long curDepreMethodId = finCardExtraObj != null ? finCardExtraObj.getLong("depremethod") : 0L;
        long curAddDepreRuleId = finCardExtraObj != null ? finCardExtraObj.getLong("adddeprerule") : 0L;
        boolean hasDepreMethodValue = (curDepreMethodId != 0L);
        boolean hasAddDepreRuleValue = (curAddDepreRuleId != 0L);
        long finalDepreMethodId = curDepreMethodId;
        long finalAddDepreRuleId = curAddDepreRuleId;

        for (DynamicObject otherEntry : fieldEntries) {
            if (otherEntry.getLong("fincard1_id") != finCard.getLong("id")) {
                continue;
            }
            String otherField = otherEntry.getString("field");
            String otherAftValue = otherEntry.getString("aftervalue");
            if (Fa.dot("fa_card_fin", "depremethod").equals(otherField)
                    && StringUtils.isNotEmpty(otherAftValue)
                    && !"0".equals(otherAftValue)) {
                hasDepreMethodValue = true;
                finalDepreMethodId = Long.parseLong(otherAftValue);
            }
            if (Fa.dot("fa_card_fin", "adddeprerule").equals(otherField)
                    && StringUtils.isNotEmpty(otherAftValue)
                    && !"0".equals(otherAftValue)) {
                hasAddDepreRuleValue = true;
                finalAddDepreRuleId = Long.parseLong(otherAftValue);
            }
        }

        if (!hasDepreMethodValue || !hasAddDepreRuleValue) {
            return DepreEnableConfigResult.MISSING;
        }

        String finalDepreMethodType = depreMethodId2Type.get(finalDepreMethodId);
        AddRuleMatchResult matchResult = checkAddDepreRuleMatch(finalDepreMethodType, finalAddDepreRuleId);
        if (matchResult == AddRuleMatchResult.UNMATCH_DAY) {
            return DepreEnableConfigResult.UNMATCH_DAY;
        } else if (matchResult == AddRuleMatchResult.UNMATCH_MONTH) {
            return DepreEnableConfigResult.UNMATCH_MONTH;
        }
        return DepreEnableConfigResult.OK;
    }

    /**
     * Returns the first entry's card number when none of the card's entries counts as changed. It
     * returns an empty string when the list is empty or any entry has changed.
     */
    String checkChangeStatus(List<DynamicObject> fieldDys, boolean changeNo) {
        String result = "";
        if (fieldDys.isEmpty()) {
            return result;
        }
        boolean changeStatus = false;
        for (DynamicObject dy : fieldDys) {
            changeStatus = FaChangeBillUtil.checkChangeStatus(dy, changeNo);
            if (changeStatus) {
                break;
            }
        }

        if (!changeStatus) {
            result = fieldDys.get(0).getDynamicObject("realcard1").getString("number");
        }
        return result;
    }

    /**
     * Groups the bill's field entries by real card id, keeping entry order within each group.
     */
    private Map<Long, List<DynamicObject>> getCardChangeMap(DynamicObject dyBill) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        DynamicObjectCollection dys = dyBill.getDynamicObjectCollection("fieldentry");
        for (DynamicObject dy : dys) {
            Long cardId = dy.getDynamicObject("realcard1").getLong("id");
            if (result.containsKey(cardId)) {
                result.get(cardId).add(dy);
            } else {
                List<DynamicObject> curDys = new ArrayList<>();
                curDys.add(dy);
                result.put(cardId, curDys);
            }
        }
        return result;
    }

    /**
     * 校验卡片重启业务
     */
    private void checkAboutReStartBiz(ExtendedDataEntity dataEntity, Map<Object, Date> realIdDateMap) {
        String realCardIdField = Fa.dot("restartentity", "realcard", "id");
        String realCardNumberField = Fa.dot("restartentity", "realcard", "number");
        String selectFields = Fa.comma("restartdate", realCardIdField, realCardNumberField);
        QFilter filter = new QFilter(Fa.dot("restartentity", "realcard"), "in", realIdDateMap.keySet());
        DynamicObjectCollection reStartRealBillDynObjCollection = QueryServiceHelper.query("fa_restartrealbill", selectFields, filter.toArray());
        if (reStartRealBillDynObjCollection.isEmpty()) {
            return;
        }
        Set<String> invalidRealCardNumbers = new HashSet<>(reStartRealBillDynObjCollection.size());
        for (DynamicObject reStartRealBillDynObj : reStartRealBillDynObjCollection) {
            Long realCardId = reStartRealBillDynObj.getLong(realCardIdField);
            Date restartDate = reStartRealBillDynObj.getDate("restartdate");
            Date bizDate = realIdDateMap.get(realCardId);
            // 变更的日期不晚于重启日期
            if (Objects.nonNull(restartDate) && restartDate.compareTo(bizDate) >= 0) {
                // 卡片[%s]做过重启业务，不能做追溯调整或业务日期在重启之前的未来适用变更。
                invalidRealCardNumbers.add(reStartRealBillDynObj.getString(realCardNumberField));
            }
        }
        if (invalidRealCardNumbers.size() > 0) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]做过重启业务，不能做追溯调整或业务日期在重启之前的未来适用变更。",
                    "FaChangeBillSubmitOp_26", "fi-fa-opplugin", new Object[0]), String.join(", ", invalidRealCardNumbers)));
        }
    }

    /**
     * 校验是否影响到“卡片合并”中的期间数据。
     *
     * <p>根据卡片的最近一次合并期间，判断未来适用变更的业务日期是否小于该期间的开始日期。</p>
     *
     * @param dataEntity 当前校验的扩展数据实体
     * @param depUseIdRCardMasterIdInfoMap 账簿+卡片 -> 其它信息(业务日期等)，其中key为“depUseId_realCardMasterId”
     */
    private void checkAboutMergeBill4Future(ExtendedDataEntity dataEntity, Map<String, Map<String, Object>> depUseIdRCardMasterIdInfoMap) {
        // 涉及的实物卡片masterid
        Set<Long> realCardMasterIds = new HashSet<>(depUseIdRCardMasterIdInfoMap.size());
        for (Map.Entry<String, Map<String, Object>> entry: depUseIdRCardMasterIdInfoMap.entrySet()) {
            String[] splitArray = entry.getKey().split("_");
            // The second part of "depreuseId_masterId" is the master id. The whole key is also
            // used to look up the merge result.
            realCardMasterIds.add(Long.valueOf(splitArray[1]));
        }
        IFaMergeBillService mergeBillService = new FaMergeBillServiceImpl();
        // “账簿_卡片”与最近一次合并期间之间的映射
        Map<String, DynamicObject> mergeBills = mergeBillService.findCardLatestMergedPeriod(realCardMasterIds);

        Set<String> nonCompliantCardNumber = new HashSet<>(16);
        // 对未来适用的每一项做判定，账簿Id也用于“同一卡片不同账簿下均有未来适用变更项”的场景
        for (Map.Entry<String, Map<String, Object>> entry: depUseIdRCardMasterIdInfoMap.entrySet()) {
            Map<String, Object> valueMap = entry.getValue();
            Date bizDate = (Date) valueMap.get("bizdate1");
            String cardNumber = (String) valueMap.get("number");
            DynamicObject latestMergedPeriod = mergeBills.get(entry.getKey());
            // 未做过合并业务
            if (latestMergedPeriod == null) {
                continue;
            }
            Date mergeBeginDate = latestMergedPeriod.getDate("begindate");
            // Rejected only when the business date is before the start of the latest merge period.
            // A date on the first day itself passes.
            if (bizDate.compareTo(mergeBeginDate) < 0) {
                nonCompliantCardNumber.add(cardNumber);
            }
        }
        if (!CollectionUtils.isEmpty(nonCompliantCardNumber)) {
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("卡片[%s]做过合并业务，不能做业务日期在最近一次合并单记账期间第一天之前的未来适用变更。",
                    "FaChangeBillSubmitOp_23", "fi-fa-opplugin", new Object[0]),
                            nonCompliantCardNumber.stream().collect(Collectors.joining(", "))));
        }
    }

    /**
     * 校验是否影响到“卡片清理”中的数据。
     *
     * <p>判断变更的日期是否早于清理单的业务日期；按日折旧法（类型51、52）时与清理单业务日期相同也不允许。</p>
     *
     * @param dataEntity 当前校验的扩展数据实体
     * @param realIdDateMap 卡片ID -> 业务日期
     */
    private void checkAboutClearBiz(ExtendedDataEntity dataEntity, Map<Object, Date> realIdDateMap) {
        String selectFields = Fa.comma("cleardate",
                Fa.dot("detail_entry", "realcard", "id"),
                Fa.dot("detail_entry", "realcard", "number"),
                Fa.dot("detail_entry", "bizdate"),
                Fa.dot("detail_entry", "fincard", "depremethod", "type"));
        QFilter filter = new QFilter(Fa.dot("detail_entry", "realcard"), "in", realIdDateMap.keySet());
        DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill", selectFields, filter.toArray());
        if (CollectionUtils.isEmpty(clearBills)) {
            return;
        }

        Set<String> invalidRealCardNumbers = new HashSet<>(realIdDateMap.size());
        Set<String> invalidRealCardNumbersWithDaydepre = new HashSet<>(realIdDateMap.size());
        for (DynamicObject clearBill : clearBills) {
            Long realCardId = clearBill.getLong(Fa.dot("detail_entry", "realcard", "id"));
            Date clearBizDate = clearBill.getDate(Fa.dot("detail_entry", "bizdate"));
            Date bizDate = realIdDateMap.get(realCardId);
            String depreMethodType = clearBill.getString(Fa.dot("detail_entry", "fincard", "depremethod", "type"));
            if ("51".equals(depreMethodType) || "52".equals(depreMethodType)) {
                // 变更的业务日期不能等于或早于清理单业务日期
                if (clearBizDate != null && clearBizDate.compareTo(bizDate) >= 0) {
                    invalidRealCardNumbersWithDaydepre.add(clearBill.getString(Fa.dot("detail_entry", "realcard", "number")));
                }
                continue;
            }
            // 变更的业务日期在清理日期之前
            if (clearBizDate != null && clearBizDate.compareTo(bizDate) > 0) {
                invalidRealCardNumbers.add(clearBill.getString(Fa.dot("detail_entry", "realcard", "number")));
            }
        }
        if (!CollectionUtils.isEmpty(invalidRealCardNumbers)) {
            String clearCardNumber = invalidRealCardNumbers.stream().collect(Collectors.joining(", "));
            // 卡片[%s]做过清理业务，不能做追溯调整或业务日期在清理之前的未来适用变更
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]做过清理业务，不能做追溯调整或业务日期在清理之前的未来适用变更",
                    "FaChangeBillSubmitOp_12", "fi-fa-opplugin", new Object[0]), clearCardNumber));
        }
        if (!CollectionUtils.isEmpty(invalidRealCardNumbersWithDaydepre)) {
            String clearCardNumber = invalidRealCardNumbersWithDaydepre.stream().collect(Collectors.joining(", "));
            // 卡片[%s]做过清理业务，不能做追溯调整或业务日期小于等于清理单业务日期的未来适用变更。
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]做过清理业务，不能做追溯调整或业务日期小于等于清理单业务日期的未来适用变更。",
                    "FaChangeBillSubmitInnerValidator_1", "fi-fa-opplugin", new Object[0]), clearCardNumber));
        }
    }

    /**
     * 计算各账簿当前期间的下期期间对象
     *
     * @param assetBooks 账簿集合
     * @return key：折旧用途id，value：下期期间
     */
    private Map<Long, DynamicObject> getDepUseNextPeriod(List<DynamicObject> assetBooks) {
        Map<Long, DynamicObject> result = new HashMap<>(FaUtils.getInitialCapacity43(assetBooks.size()));
        for (DynamicObject assetBook: assetBooks) {
            Long curPeriodId = assetBook.getLong(Fa.id("curperiod"));
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(curPeriodId, 1);
            result.put(assetBook.getLong(Fa.id("depreuse")), nextPeriod);
        }
        return result;
    }

    /**
     * Returns true only when the card's master id has an entry that lists this depreciation use; a
     * null or empty map gives false.
     */
    private boolean cardIsDynamic(long masterId, long depreuseId, Map<Long, List<Long>> dynamicMap) {
        if (null == dynamicMap || dynamicMap.isEmpty()) {
            return false;
        } else {
            List<Long> depreuseIdList = dynamicMap.get(masterId);
            if (CollectionUtils.isEmpty(depreuseIdList)) {
                return false;
            } else {
                return depreuseIdList.contains(depreuseId);
            }

        }
    }

    /**
     * One master id per field entry, with duplicates kept for cards that have several changed
     * fields.
     */
    private List<Long> getMasterIdList(DynamicObjectCollection fieldEntries) {
        List<Long> resultList = new LinkedList<>();
        if (CollectionUtils.isEmpty(fieldEntries)) {
            return resultList;
        }

        fieldEntries.stream().forEach(t -> {
            resultList.add(t.getDynamicObject("realcard1").getLong("masterid"));
        });
        return resultList;
    }

    /**
     * @return key: org_id; value: compare date(DATE)
     */
    private Map<Long, Date> getCompareDate(List<Long> orgIds) {
        Map<Long, Date> result = new HashMap<>(orgIds.size());

        Map<Long, List<DynamicObject>> orgId2AssetBooks = FaBizUtils.loadAllAssetBooksByOrgIds(orgIds);

        Map<Long, Date> periodTypeId2BeginDate = new HashMap<>(orgIds.size());
        Map<Long, List<Date>> orgToDateList = new HashMap<>(orgIds.size());
        for (Map.Entry<Long, List<DynamicObject>> orgToAssetBookObj : orgId2AssetBooks.entrySet()) {
            Long orgId = orgToAssetBookObj.getKey();
            List<DynamicObject> assetBooks = orgToAssetBookObj.getValue();
            List<Date> bookCompareDates = new ArrayList<>(assetBooks.size());
            // 每个账簿取其期间类型下最早的期间开始日期
            for (DynamicObject assetBook : assetBooks) {
                Date compareDate = null;
                long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
                if (periodTypeId2BeginDate.containsKey(periodTypeId)) {
                    compareDate = periodTypeId2BeginDate.get(periodTypeId);
                } else {
                    QFilter qPeriodType = new QFilter("periodtype", "=", periodTypeId);
                    Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache("bd_period",
                            Fa.comma("id", "begindate"), new QFilter[]{qPeriodType});
                    for (DynamicObject period : periods.values()) {
                        Date temp = period.getDate("begindate");
                        if (compareDate == null) {
                            compareDate = temp;
                        } else {
                            if (temp.before(compareDate)) {
                                compareDate = temp;
                            }
                        }
                    }
                    periodTypeId2BeginDate.put(periodTypeId, compareDate);
                }
                bookCompareDates.add(compareDate);
            }
            orgToDateList.put(orgId, bookCompareDates);
        }
        // 每个组织取各账簿中最晚的日期
        for (Map.Entry<Long, List<Date>> orgToDate : orgToDateList.entrySet()) {
            Long orgId = orgToDate.getKey();
            List<Date> bookCompareDates = orgToDate.getValue();
            Date compareDate = null;
            for (Date date : bookCompareDates) {
                Date temp = date;
                if (compareDate == null) {
                    compareDate = temp;
                } else {
                    if (temp.after(compareDate)) {
                        compareDate = temp;
                    }
                }
            }
            result.put(orgId, compareDate);
        }
        return result;
    }

    /**
     * Reads, per org, the depreciation use of the main book. Orgs without a main book get no
     * entry.
     */
    private Map<Long, Long> queryDepreUseOfMainBook(List<Long> orgIds) {
        Map<Long, DynamicObject> orgId2MainBook = FaBizUtils.loadMainBookByOrgIds(orgIds);
        Map<Long, Long> orgId2MainDepUseId = new HashMap<>(FaUtils.getInitialCapacity43(orgIds.size()));
        orgId2MainBook.forEach((orgId, mainBook) -> {
            orgId2MainDepUseId.put(orgId, mainBook.getLong(Fa.id("depreuse")));
        });
        return orgId2MainDepUseId;
    }

    /**
     * One asset-category change on a bill. A category that could not be loaded stays null, and the
     * change is then skipped by ChangeBillPOJO.validate.
     */
    private static class AssetCatChangeEntry {
        private String assetName;
        private DynamicObject beforeCate;
        private DynamicObject afterCate;
    }

    /**
     * Policy data of one book, together with the names used in the error text.
     */
    private static class AssetPolicyEntry {
        private String depreuseName;
        private String depreSystemName;
        private List<Tuple<String, DynamicObject>> assetPolicyInfo;
    }

    /**
     * Pairs a bill with its category changes and its org's book policies, so the messages land on
     * the right bill.
     */
    private static class ChangeBillPOJO {
        private final List<AssetCatChangeEntry> cateEntries = new ArrayList<>();
        private ExtendedDataEntity dataEntity;
        /**
         * 组织下各账簿的折旧政策信息
         */
        private List<AssetPolicyEntry> assetPolicyEntries = null;

        /**
         * Checks every category change against every book of the org. A missing policy for the old
         * category is reported first, and a missing one for the new category only when the old one
         * has a policy. For example, two books lacking the new category give two messages. It
         * returns no messages when the org has no books.
         */
        public List<String> validate() {
            List<String> ret = new ArrayList<>();
            if (assetPolicyEntries == null || assetPolicyEntries.isEmpty()) {
                return ret;
            }
            for (AssetCatChangeEntry cateEntry : cateEntries) {
                if (cateEntry.beforeCate == null || cateEntry.afterCate == null) {
                    continue;
                }
                // 资产分类在准则体系中没有对应的折旧政策时报错
                for (AssetPolicyEntry assetPolicyEntry : assetPolicyEntries) {
                    String msg = null;
                    DynamicObject beforePolicy = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(cateEntry.beforeCate.getString("longnumber"), assetPolicyEntry.assetPolicyInfo);
                    DynamicObject afterPolicy = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(cateEntry.afterCate.getString("longnumber"), assetPolicyEntry.assetPolicyInfo);
                    if (beforePolicy == null) {
                        msg = String.format(ResManager.loadKDString("资产类别（财务）：%1$s 在 %2$s 所关联的 %3$s 下找不到对应的折旧政策",
                                "FaChangeBillSubmitOp_24", "fi-fa-opplugin", new Object[0]),
                                cateEntry.beforeCate.getString("name"),
                                assetPolicyEntry.depreuseName,
                                assetPolicyEntry.depreSystemName);
                        ret.add(msg);
                    } else if (afterPolicy == null) {
                        msg = String.format(ResManager.loadKDString("资产类别（财务）：%1$s 在 %2$s 所关联的 %3$s 下找不到对应的折旧政策",
                                "FaChangeBillSubmitOp_24", "fi-fa-opplugin", new Object[0]),
                                cateEntry.afterCate.getString("name"),
                                assetPolicyEntry.depreuseName,
                                assetPolicyEntry.depreSystemName);
                        ret.add(msg);
                    }
                }
            }
            return ret;
        }
    }
}
