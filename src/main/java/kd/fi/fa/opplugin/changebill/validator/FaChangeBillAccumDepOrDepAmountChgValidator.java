/*
 * Checks change bills that alter a fixed-asset financial card's accumulated depreciation or
 * depreciated life. It first walks every field entry and builds one FinCardValidatorData per bill
 * and card, overlaying after-values on the card's stored values. Accumulated depreciation and
 * depreciated life entries must have the adjust-depreciation flag on and a business date on the
 * first day of the org's main-book current period. The snapshots are then checked for non-negative
 * net value and a depreciated life between zero and expected life. Finally, queries reject cards
 * that already have, in the current period, certain audited depreciation change bills or partial
 * clear bills. The org-to-current-period map built at the start is shared by every step.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 *
 * 累计折旧、已折旧寿命变更校验：
 * 1. 变更后净额不能为负数，已折旧寿命不能小于0且不能大于预计寿命。
 * 2. 当期存在追溯调整或业务日期早于当期的变更业务、或存在部分清理业务时，无法处理。
 */
public class FaChangeBillAccumDepOrDepAmountChgValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(FaChangeBillAccumDepOrDepAmountChgValidator.class);

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 聚合组织
        Set<Long> orgIds = Arrays.stream(dataEntities)
                .map(v -> v.getDataEntity().getLong(Fa.id("org")))
                .collect(Collectors.toSet());

        // 加载主账簿
        Map<Long, DynamicObject> orgId2MainBookMap = FaBizUtils.loadMainBookByOrgIds(orgIds);
        // Collectors.toMap throws on null values, so every loaded main book must carry a current
        // period. Later steps call get(orgId) on this map without a null check, so each org on the
        // bills needs an entry.
        Map<Long, DynamicObject> orgId2MainCurPeriod = orgId2MainBookMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getDynamicObject("curperiod")));

        /**
         * changeBillId,
         *      key=finCardId
         *          原始价值，预留减值准备，已折旧累计，预计寿命，已折旧寿命
         */
        Map<Long, Map<Long, FinCardValidatorData>> changeBillId2FinCardId2ValidatorData = new HashMap<>(FaUtils.getInitialCapacity43(dataEntities.length));
        /**
         * 给数据赋值并校验未来适用及业务日期。
         * Map
         *    key = changeBillId
         *    value = 每张分账的校验数据
         */
        this.constructorDataAndCheckData(dataEntities, changeBillId2FinCardId2ValidatorData, orgId2MainCurPeriod);
        // The map is filled by any of the four tracked items, including original value and
        // expected life. It can be non-empty even with no accumulated depreciation or depreciated
        // life change, and the second check below covers that case.
        if (changeBillId2FinCardId2ValidatorData.isEmpty()) {
            // 没有相关变更项，直接返回。
            log.info("first constructor data is empty.");
            return;
        }

        /**
         * 组装前端变更的一手数据至 orgId2ChangeId2FinCardIds
         * Map
         *      key = orgId
         *          key=changeBillId
         *              finCardId set
         */
        Map<Long, Map<Long, Set<Long>>> orgId2ChangeId2FinCardIds = new HashMap<>(4);
        // This step adds range errors and collects, keyed by the bill's org, only the cards whose
        // accumulated depreciation or depreciated life changed. Those are the cards the period
        // queries below look up.
        checkFinCardDataValidator(dataEntities, changeBillId2FinCardId2ValidatorData, orgId2ChangeId2FinCardIds);

        if (orgId2ChangeId2FinCardIds.isEmpty()) {
            log.info("no accumDep or depAmount change.");
            return;
        }

        // Both period checks run even when range errors were already added. This one covers both
        // kinds of change, while the partial clear check builds its own narrower set.
        this.checkCurPeriodExistsChg(dataEntities, orgId2MainCurPeriod, changeBillId2FinCardId2ValidatorData, orgId2ChangeId2FinCardIds);

        // 当期已经存在部分清理业务的情况。
        this.checkCurPeriodExistsPartClear(dataEntities, changeBillId2FinCardId2ValidatorData, orgId2MainCurPeriod);
    }

    /**
     * Looks up, across all orgs at once, the cards that already have a matching change bill in the
     * current period, then reports each one against every bill in this batch that changes it.
     */
    private void checkCurPeriodExistsChg(ExtendedDataEntity[] dataEntities,
                                         Map<Long, DynamicObject> orgId2MainCurPeriod,
                                         Map<Long, Map<Long, FinCardValidatorData>> changeBillId2FinCardId2ValidatorData,
                                         Map<Long, Map<Long, Set<Long>>> orgId2ChangeId2FinCardIds) {

        Set<Long> existsFinCardIds = this.queryExistsCurPeriodData(orgId2ChangeId2FinCardIds, orgId2MainCurPeriod);
        if (existsFinCardIds.isEmpty()) {
            log.info("not exists cur period dep data.");
            return;
        }

        String depAmountChgCurPeriodExistsMsg = ResManager.loadKDString("折旧用途“%1$s”，资产编码“%2$s”，当期存在追溯调整或未来适用的业务日期早于当期的变更业务，无法处理已折旧寿命或累计折旧变更。",
                "FaChangeBillAccumDepOrDepAmountChgValidator_3", "fi-fa-opplugin");
        this.checkCurPeriodExistsDepChg4Msg(dataEntities, changeBillId2FinCardId2ValidatorData, orgId2ChangeId2FinCardIds, existsFinCardIds, depAmountChgCurPeriodExistsMsg);
    }

    /**
     * Only accumulated depreciation changes are gathered here. A depreciated-life-only change is
     * never blocked by a partial clear. The org key comes from the card snapshot rather than from
     * the bill.
     */
    private void checkCurPeriodExistsPartClear(ExtendedDataEntity[] dataEntities,
                                               Map<Long, Map<Long, FinCardValidatorData>> changeBillId2FinCardId2ValidatorData,
                                               Map<Long, DynamicObject> orgId2MainCurPeriod) {
        Map<Long, Map<Long, Set<Long>>> orgId2ChangeId2FinCardIds = new HashMap<>(4);
        for (Map.Entry<Long, Map<Long, FinCardValidatorData>> entry : changeBillId2FinCardId2ValidatorData.entrySet()) {
            Map<Long, FinCardValidatorData> validatorDataMap = entry.getValue();
            for (Map.Entry<Long, FinCardValidatorData> finCardEntry : validatorDataMap.entrySet()) {
                FinCardValidatorData validatorData = finCardEntry.getValue();
                if (validatorData.isAccumDepChg()) {
                    Long changeBillId = entry.getKey();
                    Long finCardId = finCardEntry.getKey();
                    Long orgId = validatorData.getOrgId();

                    orgId2ChangeId2FinCardIds.computeIfAbsent(orgId, k -> new HashMap<>(dataEntities.length))
                            .computeIfAbsent(changeBillId, k -> new HashSet<>(validatorDataMap.size()))
                            .add(finCardId);
                }
            }
        }
        if (orgId2ChangeId2FinCardIds.isEmpty()) {
            return;
        }

        // 查询已经存在当期清理数据的
        Set<Long> existsFinCardIds = this.queryExistsCurPartClearData(orgId2ChangeId2FinCardIds, orgId2MainCurPeriod);
        // 折旧用途“%1$s”，资产编码“%2$s”，当期存在部分清理业务，无法处理累计折旧变更。
        String accumDepChgCurPeriodExistsPartClearMsg = ResManager.loadKDString("折旧用途“%1$s”，资产编码“%2$s”，当期存在部分清理业务，无法处理累计折旧变更。",
                "FaChangeBillAccumDepOrDepAmountChgValidator_5", "fi-fa-opplugin");
        this.checkCurPeriodExistsDepChg4Msg(dataEntities, changeBillId2FinCardId2ValidatorData, orgId2ChangeId2FinCardIds, existsFinCardIds, accumDepChgCurPeriodExistsPartClearMsg);
    }

    /**
     * Merges each org's card IDs across bills into one set, so a card on several bills is queried
     * once. It then queries in batches of at most 1999 IDs, all filtered by that org's current
     * period. For example, 4500 cards give queries of 1999, 1999 and 502.
     */
    private Set<Long> queryExistsCurPartClearData(Map<Long, Map<Long, Set<Long>>> orgId2ChangeId2FinCardIds,
                                                  Map<Long, DynamicObject> orgId2MainCurPeriod) {
        Set<Long> existsFinCardIds = new HashSet<>();
        for (Map.Entry<Long, Map<Long, Set<Long>>> entry : orgId2ChangeId2FinCardIds.entrySet()) {
            Long orgId = entry.getKey();
            // The current period is looked up by the card's org, so that org must be a key of
            // orgId2MainCurPeriod.
            long curPeriodId = orgId2MainCurPeriod.get(orgId).getLong("id");
            Map<Long, Set<Long>> changeId2FinCardIds = entry.getValue();
            Set<Long> finCardIds = new HashSet<>();
            for (Map.Entry<Long, Set<Long>> setEntry : changeId2FinCardIds.entrySet()) {
                finCardIds.addAll(setEntry.getValue());
            }
            Set<Long> queryFinCardIds = new HashSet<>(FaUtils.getInitialCapacity43(1999));
            for (Long finCardId : finCardIds) {
                // The check runs before the add, so a full batch is sent only when the next ID
                // arrives. The remainder is handled after the loop.
                if (queryFinCardIds.size() == 1999) {
                    // 每满1999个分批查询
                    this.queryCurPeriodExistsPartClearData(existsFinCardIds, orgId, curPeriodId, queryFinCardIds);
                    queryFinCardIds.clear();
                }
                queryFinCardIds.add(finCardId);
            }
            if (!queryFinCardIds.isEmpty()) {
                // 其余小于 1999
                this.queryCurPeriodExistsPartClearData(existsFinCardIds, orgId, curPeriodId, queryFinCardIds);
            }
        }
        return existsFinCardIds;
    }

    /**
     * Each returned row is one clear-bill detail row matching the org, bill status, current clear
     * period, batch of cards and isclearall flag. A card on several rows collapses into one entry
     * of the shared result set.
     */
    private void queryCurPeriodExistsPartClearData(Set<Long> existsFinCardIds, Long orgId, Long curPeriodId, Set<Long> finCardIds) {
        // 存在未选择清理全部的单据
        DynamicObjectCollection existsClearBills = QueryServiceHelper.query("fa_clearbill",
                Fa.comma(Fa.dot("detail_entry", "fincard")),
                new QFilter[]{
                        new QFilter("org", "=", orgId),
                        new QFilter("billstatus", "=", "C"),
                        new QFilter("clearperiod", "=", curPeriodId),
                        new QFilter(Fa.dot("detail_entry", "fincard"), "in", finCardIds),
                        new QFilter(Fa.dot("detail_entry", "isclearall"), "!=", "1")
                });
        for (DynamicObject existsClearBill : existsClearBills) {
            long finCardId = existsClearBill.getLong(Fa.dot("detail_entry", "fincard"));
            existsFinCardIds.add(finCardId);
        }
    }

    /**
     * Reports errors for bills that appear in the org-to-bill map. The flagged set is not split by
     * org or bill, so a flagged card raises an error on every bill in this batch that lists it.
     * Each error uses the depreciation use name and number held in that bill's snapshot.
     */
    private void checkCurPeriodExistsDepChg4Msg(ExtendedDataEntity[] dataEntities,
                                                Map<Long, Map<Long, FinCardValidatorData>> changeBillId2FinCardId2ValidatorData,
                                                Map<Long, Map<Long, Set<Long>>> orgId2ChangeId2FinCardIds,
                                                Set<Long> existsFinCardIds,
                                                String msg) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            long orgId = changeBill.getLong(Fa.id("org"));
            if (!orgId2ChangeId2FinCardIds.containsKey(orgId)) {
                continue;
            }
            long changeBillId = changeBill.getLong("id");
            if (!orgId2ChangeId2FinCardIds.get(orgId).containsKey(changeBillId)) {
                continue;
            }
            Map<Long, FinCardValidatorData> dataMap = changeBillId2FinCardId2ValidatorData.get(changeBillId);
            Set<Long> finCardIds = orgId2ChangeId2FinCardIds.get(orgId).get(changeBillId);
            // The smaller set is iterated and the larger one probed. This gives the same
            // intersection with fewer lookups.
            Set<Long> smallerSet = finCardIds.size() > existsFinCardIds.size() ? existsFinCardIds : finCardIds;
            Set<Long> largerSet = finCardIds.size() > existsFinCardIds.size() ? finCardIds : existsFinCardIds;
            for (Long finCardId : smallerSet) {
                if (largerSet.contains(finCardId)) {
                    // The card ID always came from this bill's snapshot keys, so the lookup finds
                    // the snapshot whose ID is that same key.
                    FinCardValidatorData data = dataMap.get(finCardId);
                    this.addErrorMessage(dataEntity, String.format(msg, data.getDepUseName(), data.getNumber()));
                }
            }
        }
    }

    /**
     * Uses the same merge-and-batch scheme as queryExistsCurPartClearData, with batches of at most
     * 1999 cards per org. It passes the whole current period object so the query can read both its
     * begin and end dates.
     */
    private Set<Long> queryExistsCurPeriodData(Map<Long, Map<Long, Set<Long>>> orgId2ChangeId2FinCardIds,
                                               Map<Long, DynamicObject> orgId2MainCurPeriod) {
        Set<Long> existsFinCardIds = new HashSet<>();
        for (Map.Entry<Long, Map<Long, Set<Long>>> entry : orgId2ChangeId2FinCardIds.entrySet()) {
            Long orgId = entry.getKey();
            DynamicObject curPeriod = orgId2MainCurPeriod.get(orgId);
            Map<Long, Set<Long>> changeBillId2FinCardIds = entry.getValue();
            Set<Long> finCardIds = new HashSet<>();
            for (Map.Entry<Long, Set<Long>> setEntry : changeBillId2FinCardIds.entrySet()) {
                finCardIds.addAll(setEntry.getValue());
            }
            Set<Long> queryFinCardIds = new HashSet<>(FaUtils.getInitialCapacity43(1999));
            for (Long finCardId : finCardIds) {
                if (queryFinCardIds.size() == 1999) {
                    this.queryCurPeriodExistsData(existsFinCardIds, orgId, curPeriod, queryFinCardIds);
                    queryFinCardIds.clear();
                }
                queryFinCardIds.add(finCardId);
            }
            if (!queryFinCardIds.isEmpty()) {
                this.queryCurPeriodExistsData(existsFinCardIds, orgId, curPeriod, queryFinCardIds);
            }
        }
        return existsFinCardIds;
    }

    /**
     * Matches change bills for the org with a change date inside the current period, bounds
     * inclusive, on one of the SYS_INIT_DEPRE_ITEM items. The entry must also have the adjust flag
     * off, or have it on with a business date before the period's begin date.
     */
    private void queryCurPeriodExistsData(Set<Long> existsFinCardIds, Long orgId, DynamicObject curPeriod, Set<Long> finCardIds) {
        // 当期已审核的追溯调整，或业务日期早于当期的未来适用折旧变更
        DynamicObjectCollection existsChangeBills = QueryServiceHelper.query("fa_change_dept",
                Fa.comma(Fa.dot("fieldentry", "fincard1")),
                new QFilter[]{
                        new QFilter("org", "=", orgId),
                        new QFilter("billstatus", "=", "C"),
                        new QFilter("changedate", ">=", curPeriod.getDate("begindate")),
                        new QFilter("changedate", "<=", curPeriod.getDate("enddate")),
                        new QFilter(Fa.dot("fieldentry", "fincard1"), "in", finCardIds),
                        new QFilter(Fa.dot("fieldentry", "field"), "in", FaChangeItem.SYS_INIT_DEPRE_ITEM),
                        new QFilter(Fa.dot("fieldentry", "isadjustdepre1"), "=", false)
                                .or(
                                        new QFilter(Fa.dot("fieldentry", "isadjustdepre1"), "=", true)
                                                .and(new QFilter(Fa.dot("fieldentry", "bizdate1"), "<", curPeriod.getDate("begindate")
                                                ))
                                ),
                });

        for (DynamicObject existsChangeBill : existsChangeBills) {
            long finCardId = existsChangeBill.getLong(Fa.dot("fieldentry", "fincard1"));
            existsFinCardIds.add(finCardId);
        }
    }

    /**
     * All three messages take the depreciation use name and asset number. Every check runs after
     * the snapshots are complete, so the order of entries on a bill does not affect which values
     * are compared.
     */
    private void checkFinCardDataValidator(ExtendedDataEntity[] dataEntities,
                                           Map<Long, Map<Long, FinCardValidatorData>> changeBillId2FinCardId2ValidatorData,
                                           Map<Long, Map<Long, Set<Long>>> orgId2ChangeId2FinCardIds) {
        String accumDepChgMsg = ResManager.loadKDString("折旧用途”%1$s“，资产编码”%2$s“，变更后净额不能为负数。",
                "FaChangeBillAccumDepOrDepAmountChgValidator_0", "fi-fa-opplugin");
        String depAmountOverPreUsingMsg = ResManager.loadKDString("折旧用途”%1$s“，资产编码”%2$s“，变更后已折旧寿命不能大于预计寿命。",
                "FaChangeBillAccumDepOrDepAmountChgValidator_1", "fi-fa-opplugin");
        String depAmountNegativeMsg = ResManager.loadKDString("折旧用途”%1$s“，资产编码”%2$s“，变更后已折旧寿命必需大于等于0。",
                "FaChangeBillAccumDepOrDepAmountChgValidator_2", "fi-fa-opplugin");

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 变更单
            DynamicObject changeBill = dataEntity.getDataEntity();
            long id = changeBill.getLong("id");
            Map<Long, FinCardValidatorData> dataMap = changeBillId2FinCardId2ValidatorData.get(id);
            if (dataMap == null) {
                continue;
            }
            for (Map.Entry<Long, FinCardValidatorData> finCardEntry : dataMap.entrySet()) {
                FinCardValidatorData data = finCardEntry.getValue();
                // 累计折旧变更了，就检查一下
                if (data.isAccumDepChg()) {
                    // The card is recorded once per bill even if both flags are set, because the
                    // innermost collection is a set. The size arguments only seed map capacities.
                    this.generatorMapData(orgId2ChangeId2FinCardIds, changeBill, changeBillId2FinCardId2ValidatorData.size(), dataMap.size(), data);
                    // 计算净额
                    if (data.getOriginalVal().subtract(data.getAccumDep()).subtract(data.getDecVal()).compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntity, String.format(accumDepChgMsg, data.getDepUseName(), data.getNumber()));
                    }
                }
                if (data.isDepAmountChg()) {
                    this.generatorMapData(orgId2ChangeId2FinCardIds, changeBill, changeBillId2FinCardId2ValidatorData.size(), dataMap.size(), data);
                    BigDecimal depAmount = data.getDepAmount();
                    // A negative life gets only the first message, because of the else-if. Equal
                    // values pass: an expected life of 60 allows a depreciated life of 60 but
                    // rejects 61. Expected life uses the after-value when the same bill changes
                    // it.
                    if (depAmount.compareTo(BigDecimal.ZERO) < 0) {
                        this.addErrorMessage(dataEntity, String.format(depAmountNegativeMsg, data.getDepUseName(), data.getNumber()));
                    } else if (data.getPreUsingAmount().compareTo(depAmount) < 0) {
                        this.addErrorMessage(dataEntity, String.format(depAmountOverPreUsingMsg, data.getDepUseName(), data.getNumber()));
                    }
                }
            }
        }
    }

    /**
     * Adds the card to the bill's set under the bill's own org, creating the inner map and set on
     * first use.
     */
    private void generatorMapData(Map<Long, Map<Long, Set<Long>>> orgId2ChangeId2FinCardIds, DynamicObject changeBill, int changeSize, int finCardSize, FinCardValidatorData data) {
        long id;
        long orgId;
        id = changeBill.getLong("id");
        orgId = changeBill.getLong(Fa.id("org"));
        orgId2ChangeId2FinCardIds.computeIfAbsent(orgId, k -> new HashMap<>(changeSize))
                .computeIfAbsent(id, k -> new HashSet<>(finCardSize))
                .add(data.getId());
    }

    /**
     * Builds the per-bill card snapshots and adds the adjust-flag and business-date errors on the
     * way. Field items are matched by the strings produced by Fa.dot on fa_card_fin. An entry
     * whose item matches none of the four is ignored.
     */
    private void constructorDataAndCheckData(ExtendedDataEntity[] dataEntities,
                                             Map<Long, Map<Long, FinCardValidatorData>> changeBillId2FinCardId2ValidatorData,
                                             Map<Long, DynamicObject> orgId2MainCurPeriod) {
        // 本单已提示过的分账，避免重复提示
        Set<Long> existsFinCardIds = new HashSet<>();

        String adjustDepAndBizDateCheckMsg = ResManager.loadKDString("折旧用途”%1$s“，资产编码”%2$s“，已折旧寿命或累计折旧变更，只能开启未来适用并且业务日期为记账日期对应会计期间第一天。",
                "FaChangeBillAccumDepOrDepAmountChgValidator_4", "fi-fa-opplugin");

        for (ExtendedDataEntity dataEntity : dataEntities) {
            existsFinCardIds.clear();
            // 变更单
            DynamicObject changeBill = dataEntity.getDataEntity();
            // 分录
            DynamicObjectCollection fieldEntities = changeBill.getDynamicObjectCollection("fieldentry");

            for (DynamicObject fieldEntry : fieldEntities) {
                //  变更项
                String field = fieldEntry.getString("field");
                // 分账
                DynamicObject finCard = fieldEntry.getDynamicObject("fincard1");
                // 1/ 原始价值
                if (Fa.dot("fa_card_fin", "originalval").equals(field)) {
                    // On first touch the snapshot is seeded with the card's stored values. Later
                    // entries on the same bill and card update that same instance.
                    FinCardValidatorData data = this.genValidatorData(changeBillId2FinCardId2ValidatorData, changeBill, finCard);
                    //  变更后金额。
                    data.setOriginalVal(fieldEntry.getBigDecimal("aftervalue"));
                }
                // 2/ 预计寿命
                if (Fa.dot("fa_card_fin", "preusingamount").equals(field)) {
                    FinCardValidatorData data = this.genValidatorData(changeBillId2FinCardId2ValidatorData, changeBill, finCard);
                    //  变更后值。
                    data.setPreUsingAmount(fieldEntry.getBigDecimal("aftervalue"));
                }
                // 3/ 累计折旧
                if (Fa.dot("fa_card_fin", "accumdepre").equals(field)) {
                    FinCardValidatorData data = this.genValidatorData(changeBillId2FinCardId2ValidatorData, changeBill, finCard);
                    data.setAccumDep(fieldEntry.getBigDecimal("aftervalue"));
                    // Only accumulated depreciation and depreciated life entries go through the
                    // flag and date check. Original value and expected life entries only feed the
                    // snapshot.
                    this.checkAdjustAndBizDate(orgId2MainCurPeriod, adjustDepAndBizDateCheckMsg, dataEntity, fieldEntry, finCard, existsFinCardIds);
                }
                // 4/ 已折旧寿命
                if (Fa.dot("fa_card_fin", "depredamount").equals(field)) {
                    FinCardValidatorData data = this.genValidatorData(changeBillId2FinCardId2ValidatorData, changeBill, finCard);
                    //  变更后值。
                    data.setDepAmount(fieldEntry.getBigDecimal("aftervalue"));
                    this.checkAdjustAndBizDate(orgId2MainCurPeriod, adjustDepAndBizDateCheckMsg, dataEntity, fieldEntry, finCard, existsFinCardIds);
                }
            }
        }
    }

    /**
     * Rejects an entry whose adjust flag is off. With the flag on, it rejects any business date
     * for which DateUtil.compareShortDate against the main-book period begin date returns
     * non-zero. In both rejection cases the card is marked as reported.
     */
    private void checkAdjustAndBizDate(Map<Long, DynamicObject> orgId2MainCurPeriod,
                                       String adjustDepAndBizDateCheckMsg,
                                       ExtendedDataEntity dataEntity,
                                       DynamicObject fieldEntry,
                                       DynamicObject finCard, Set<Long> existsFinCardIds) {
        long finCardId = finCard.getLong("id");
        // Returning here also skips recording the option variable for this entry.
        if (existsFinCardIds.contains(finCardId)) {
            return;
        }
        DynamicObject changeBill = dataEntity.getDataEntity();
        long orgId = changeBill.getLong(Fa.id("org"));
        boolean isAdjustDep = fieldEntry.getBoolean("isadjustdepre1");
        String depUseName = finCard.getString(Fa.dot("depreuse", "name"));
        String number = finCard.getString("number");
        long depreUseId = fieldEntry.getLong("depreuse1_id");
        long realCardMasterId = fieldEntry.getLong("realcard1_id");
        if (!isAdjustDep) {
            this.addErrorMessage(dataEntity, String.format(adjustDepAndBizDateCheckMsg, depUseName, number));
            existsFinCardIds.add(finCardId);
        } else {
            DynamicObject mainCurPeriod = orgId2MainCurPeriod.get(orgId);
            Date beginDate = mainCurPeriod.getDate("begindate");
            Date bizDate = fieldEntry.getDate("bizdate1");
            // The org's current period is taken from the bill's org here, not from the card.
            if (DateUtil.compareShortDate(beginDate, bizDate) != 0) {
                this.addErrorMessage(dataEntity, String.format(adjustDepAndBizDateCheckMsg, depUseName, number));
                existsFinCardIds.add(finCardId);
            }
            // Runs whenever the flag is on, even if the date check just added an error.
            this.setAdjustDepBizDateChecked(depreUseId, realCardMasterId);
        }
    }

    /**
     * computeIfAbsent keeps exactly one snapshot per bill and card. The inner map's initial
     * capacity follows the bill's realentry count.
     */
    private FinCardValidatorData genValidatorData(Map<Long, Map<Long, FinCardValidatorData>> changeBillId2FinCardId2ValidatorData, DynamicObject changeBill, DynamicObject finCard) {
        long changeBillId = changeBill.getLong("id");
        long finCardId = finCard.getLong("id");
        return changeBillId2FinCardId2ValidatorData.computeIfAbsent(changeBillId, k -> new HashMap<>(changeBill.getDynamicObjectCollection("realentry").size()))
                .computeIfAbsent(finCardId, k -> new FinCardValidatorData(finCard));
    }

    /**
     * Holds one card's values as this bill leaves them. Stored card values are used where the bill
     * does not change an item, and the flags record which of the two checked items the bill
     * changes.
     */
    private static class FinCardValidatorData {
        /**
         * 分账ID
         */
        private final Long id;
        /**
         * 原始价值
         */
        private BigDecimal originalVal;
        /**
         * 已折旧累计
         */
        private BigDecimal accumDep;
        /**
         * Set only by setAccumDep. It selects the card for the net-value check and for both period
         * checks.
         */
        private boolean isAccumDepChg;
        /**
         * 预留减值准备
         */
        private final BigDecimal decVal;
        /**
         * 预计寿命
         */
        private BigDecimal preUsingAmount;
        /**
         * 已折旧寿命
         */
        private BigDecimal depAmount;
        /**
         * Set only by setDepAmount. It selects the card for the life-range check and for the
         * current-period change query.
         */
        private boolean isDepAmountChg;

        private final String depUseName;
        private final String number;
        private final Long orgId;

        /**
         * accumDep and depAmount are not read from the card. They stay null unless the bill
         * changes them, which is why checks only read them when their flag is set.
         */
        public FinCardValidatorData(DynamicObject finCard) {
            this.id = finCard.getLong("id");
            this.depUseName = finCard.getString(Fa.dot("depreuse", "name"));
            this.number = finCard.getString("number");
            this.originalVal = finCard.getBigDecimal("originalval");
            this.decVal = finCard.getBigDecimal("decval");
            this.preUsingAmount = finCard.getBigDecimal("preusingamount");
            // This org comes from the card, and checkCurPeriodExistsPartClear groups and looks up
            // periods by it.
            this.orgId = finCard.getLong(Fa.id("org"));
        }

        public Long getId() {
            return id;
        }

        public BigDecimal getOriginalVal() {
            return originalVal;
        }

        public BigDecimal getAccumDep() {
            return accumDep;
        }

        public boolean isAccumDepChg() {
            return isAccumDepChg;
        }

        public BigDecimal getDecVal() {
            return decVal;
        }

        public BigDecimal getPreUsingAmount() {
            return preUsingAmount;
        }

        public BigDecimal getDepAmount() {
            return depAmount;
        }

        public boolean isDepAmountChg() {
            return isDepAmountChg;
        }

        public String getDepUseName() {
            return depUseName;
        }

        public String getNumber() {
            return number;
        }

        public void setOriginalVal(BigDecimal originalVal) {
            this.originalVal = originalVal;
        }

        /**
         * Setting the value also raises the change flag, so the value is always present when the
         * flag is true.
         */
        public void setAccumDep(BigDecimal accumDep) {
            this.accumDep = accumDep;
            this.isAccumDepChg = true;
        }

        public void setPreUsingAmount(BigDecimal preUsingAmount) {
            this.preUsingAmount = preUsingAmount;
        }

        public void setDepAmount(BigDecimal depAmount) {
            this.depAmount = depAmount;
            this.isDepAmountChg = true;
        }

        public Long getOrgId() {
            return orgId;
        }
    }

    /**
     * Marks a depreciation use and real-card pair as having passed the flag check. It writes "1"
     * into this validator's OperateOption under a key built from the two IDs, so anything reading
     * the same option can see it.
     */
    private void setAdjustDepBizDateChecked(long depreUseId, long realCardMasterId) {
        OperateOption option = this.getOption();
        String key = "ACCUM_DEP_OR_DEP_AMOUNT_CHG_CHECKED_" + depreUseId + "_" + realCardMasterId;
        option.setVariableValue(key, "1");
    }
}
