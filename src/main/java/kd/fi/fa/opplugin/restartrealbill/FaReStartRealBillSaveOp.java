/*
 * Handles saving a restart bill for real asset cards. The save does three things: it marks the
 * referenced cards as restarting, stamps the bill with its org's main book current period, and
 * writes catch-up depreciation amounts onto each restart row. onPreparePropertys loads the fields
 * that the transaction step reads and writes, and onAddValidators registers the checks that run
 * before it. Inside beginOperationTransaction, each bill goes through getId2CalcResultModelMap.
 * That method first batch-resolves clearing rules with batchGetClearDepreRuleIdMap, then calls
 * depreClearValue2RestartBill once per row. Results come back as CalcResultModel, keyed by
 * clearing-bill entry pk, and are copied onto the matching rows.
 */
package kd.fi.fa.opplugin.restartrealbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.depreciation.ClearValue;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.validators.FaReStartRealBillSaveValidator;
import kd.fi.fa.opplugin.validator.FaDayDepreValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;

/**
 * Save plug-in built on the period-lock base class. setPcLockCofig adds this operation's lock
 * configuration id to the inherited list.
 */
public class FaReStartRealBillSaveOp extends AbstractPcLockOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(FaReStartRealBillSaveOp.class);
        // 允许转为重启中的业务状态
        private static final List<BizStatusEnum> fromBizStatusList = new ArrayList<>(2);
    
        static{
            // These two statuses are the only ones passed as allowed source statuses when cards
            // are switched to RESTARTING during the transaction.
            fromBizStatusList.add(BizStatusEnum.DELETE);
            fromBizStatusList.add(BizStatusEnum.READY);
        }
    
        @Override
        public void onPreparePropertys(PreparePropertysEventArgs e) {
            // Calls the inherited preparation first, so its field keys are kept alongside the ones
            // added below.
            super.onPreparePropertys(e);
            // The transaction step reads restartdate, org, restartentity and clearbilldetailid,
            // and writes restartperiod, addeddepre and addeddepreamount. All of these keys are
            // added here.
            List<String> fieldKeys = e.getFieldKeys();
            fieldKeys.add("restartdate"); // 重启日期
            fieldKeys.add("org");
    
            fieldKeys.add("reason");
            fieldKeys.add("restartentity");
            fieldKeys.add("entitydepreuse");
            fieldKeys.add("assetqty");
            fieldKeys.add("clearbillid");
            fieldKeys.add("realcard");
            fieldKeys.add("clearbilldetailid");
            fieldKeys.add("restclearqty");
            fieldKeys.add("restassetvalue");
            fieldKeys.add("restaddupdepre");
            fieldKeys.add("restdecval");
            fieldKeys.add("restpreresidualval");
            fieldKeys.add("addeddepre");
            fieldKeys.add("addeddepreamount");
    
    
            fieldKeys.add("restarttype");// 重启类型
            fieldKeys.add("addchangemode");
            fieldKeys.add("restartperiod"); // 单据的重启期间
        }
    
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            // Validators registered here run before beginOperationTransaction. They check tax
            // entries, restart-bill save rules and daily depreciation.
            super.onAddValidators(e);
            e.addValidator(new FaExitTaxEntriesValidator());
            e.addValidator(new FaReStartRealBillSaveValidator());
            e.addValidator(new FaDayDepreValidator());
    
        }
    
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            // When the inherited isTaxDepre flag is set, the method returns before the status
            // change, the cache clear or any amount calculation.
            if (isTaxDepre) {
                return;
            }
            super.beginOperationTransaction(e);
            // Switches the cards referenced by realcard in the restartentity rows to RESTARTING.
            // Only cards currently in DELETE or READY are allowed by the list passed in.
            FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "restartentity", "realcard", BizStatusEnum.RESTARTING, fromBizStatusList);
            // Drops cached restart-bill entries for this table, so the amounts written below are
            // not shadowed by stale cached data.
            DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_fa_restartrealbill");
            cacheManager.removeByDt();
    
            // Caches the main book per org, so several bills of the same org query it only once. A
            // null book is never stored, so the lookup is retried and then rejected for each such
            // bill.
            Map<Long, DynamicObject> orgId2MainBookMap = new HashMap<>(10);
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection restartEntity = bill.getDynamicObjectCollection("restartentity");
                Date reStartDate = bill.getDate("restartdate");
                DynamicObject orgDynObj = bill.getDynamicObject("org");
                Long orgId = orgDynObj.getLong("id");
                String orgName = orgDynObj.getString("name");
    
                DynamicObject mainAssetBookDynObj = orgId2MainBookMap.get(orgId);
                if (Objects.isNull(mainAssetBookDynObj)) {
                    // Only id and curperiod are loaded, because curperiod is the only field read
                    // from the book.
                    mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("id", "curperiod"));
                    if (Objects.nonNull(mainAssetBookDynObj)) {
                        orgId2MainBookMap.put(orgId, mainAssetBookDynObj);
                    }
                }
                // 校验主账簿
                if (Objects.isNull(mainAssetBookDynObj)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s未设置主账簿。", "FaReStartRealBillAuditValidator_0", "fi-fa-opplugin", new Object[0]), orgName));
                }
                // restartperiod is the main book's current period, not the period containing
                // restartdate. The restart date's period is used only inside the depreciation
                // calculation.
                Long curPeriodId = mainAssetBookDynObj.getLong("curperiod");
                bill.set("restartperiod", curPeriodId);
    
                // 计算累计折旧+补提折旧金额
                Map<Long, CalcResultModel> clearDetailBaseId2CalcResultMap = getId2CalcResultModelMap(restartEntity, reStartDate, orgId);
    
                // 回写累计折旧+补提折旧金额
                for (DynamicObject dynObj : restartEntity) {
                    DynamicObject clearBillDetailDynObj = dynObj.getDynamicObject("clearbilldetailid");
                    // Looks up by entrysid, the same key used when the results were built. Rows
                    // with no result keep their existing addeddepre and addeddepreamount values.
                    long clearBillEntryPk = clearBillDetailDynObj.getLong("entrysid");
                    CalcResultModel calcResultModel = clearDetailBaseId2CalcResultMap.get(clearBillEntryPk);
                    if (Objects.nonNull(calcResultModel)) {
                        dynObj.set("addeddepre", calcResultModel.getAddedAccumDepre());
                        dynObj.set("addeddepreamount", calcResultModel.getReStartAddedDepredAmount());
                    }
                }
    
            }
    
        }
    
        protected void setPcLockCofig() {
            // Registers the lock configuration id that the base class uses for this operation.
            super.pcLockCofigBillNoList.add("FA_CLEARDETAIL_BASE_CONFIG_01");
        }
    
        /**
         * 计算补提的折旧和累计折旧金额
         *
         * @param restartEntity
         * @param reStartDate
         * @param orgId
         */
        private Map<Long, CalcResultModel> getId2CalcResultModelMap(DynamicObjectCollection restartEntity, Date reStartDate, Long orgId) {
    
            // 批量获取清理规则ID
            Map<String, Long> realMasterIdDepreUse2ClearDepreRuleIdMap = batchGetClearDepreRuleIdMap(restartEntity, orgId);
    
            // Books are cached by org and depreciation use, for example "5_7" for org 5 and use 7.
            // Several rows sharing a use therefore trigger a single book query.
            Map<String, DynamicObject> assetBookCache = new HashMap<>(4);
            // 循环获取每个累计折旧+补提折旧
            Map<Long, CalcResultModel> result = new HashMap<>(restartEntity.size());
            // Each row is calculated on its own, against the book of its depreciation use.
            // Different uses can have different period types, so periods are resolved per row.
            for (DynamicObject entityDynObj : restartEntity) {
                // 折旧用途
                long depreUseId = entityDynObj.getLong("entitydepreuse.id");
                // 账簿
                String assetBookCacheKey = orgId + "_" + depreUseId;
                DynamicObject assetBook = assetBookCache.computeIfAbsent(assetBookCacheKey, k ->
                        FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId, "periodtype"));
                // 折旧期间类型
                long periodTypeId = assetBook.getLong("periodtype");
                // 重启单中重启日期所在的期间
                DynamicObject reStartPeriod = PeriodUtil.getPeriodFullObjByDate(reStartDate, periodTypeId);
                // If the restart date falls in period P, the previous-period lookup yields P-1.
                // That period is the end passed to the calculation.
                long reStartPeriodId = reStartPeriod.getLong("id");
                // 重启日期所在期间的上一期间
                Long reStartPreviousPeriodId = FaPeriodUtils.getPreviousPeriodId(reStartPeriodId, periodTypeId);
                log.info("重启单记账日期所在期间的上一个期间Id：{}", reStartPreviousPeriodId);
                // 清理日期
                DynamicObject clearBillDetailDynObj = entityDynObj.getDynamicObject("clearbilldetailid");
                Date clearBillEntryBizDate = clearBillDetailDynObj.getDate("bizdate");
                // 清理日期的期间
                DynamicObject clearBillEntryBizPeriod = PeriodUtil.getPeriodFullObjByDate(clearBillEntryBizDate, periodTypeId);
                // The period containing the clearing entry's business date is the start passed to
                // the calculation. Together with P-1 it bounds the span that is re-depreciated.
                long clearBillEntryBizPeriodId = clearBillEntryBizPeriod.getLong("id");
                // 卡片
                long realCardMasterId = clearBillDetailDynObj.getLong("realcardmasterid");
                // 清理单分录pk
                long clearBillEntryPk = clearBillDetailDynObj.getLong("entrysid");
                // 清理详情中的值
                ClearValue clearValue = new ClearValue();
                // The clearing entry's original values are copied into a ClearValue. The
                // depreciation calculation starts from them instead of the card's current values.
                clearValue.setClearBillEntryPk(clearBillEntryPk);
                clearValue.setRealCardMasterId(realCardMasterId);
                clearValue.setClearAssetvalue(clearBillDetailDynObj.getBigDecimal("assetvalue"));
                clearValue.setClearAddupdepre(clearBillDetailDynObj.getBigDecimal("addupdepre"));
                clearValue.setClearDecval(clearBillDetailDynObj.getBigDecimal("decval"));
                clearValue.setClearPreresidualval(clearBillDetailDynObj.getBigDecimal("preresidualval"));
                clearValue.setClearDepredAmount(clearBillDetailDynObj.getBigDecimal("depredamount"));
                // 清理规则id
                String clearDepreRuleKey = realCardMasterId + "_" + depreUseId;
                // A card/use pair with no resolved clearing rule gets rule id 0. This covers the
                // case where no financial card row or policy entry matched.
                long clearDepreRuleId = realMasterIdDepreUse2ClearDepreRuleIdMap.getOrDefault(clearDepreRuleKey, 0L);
                clearValue.setClearDepreRuleId(clearDepreRuleId);
                log.info("clearValue：{}", clearValue);
                // 从清理单到重启单重新计算逻辑
                Map<Long, ClearValue> realMasterId2ClrValueMap = new HashMap<>(1);
                realMasterId2ClrValueMap.put(realCardMasterId, clearValue);
                Map<Long, CalcResultModel> calcResultMap = depreClearValue2RestartBill(orgId, depreUseId, clearBillEntryBizPeriodId,
                        reStartPreviousPeriodId, realMasterId2ClrValueMap);
                // This can be null if the calculation returns no entry for the card. The null is
                // stored, and the write-back loop then skips that row.
                CalcResultModel calcResultModel = calcResultMap.get(realCardMasterId);
                // Results are keyed by clearing-entry pk, not card id. Two rows for the same card
                // with different clearing entries therefore keep separate results.
                result.put(clearBillEntryPk, calcResultModel);
                log.info("补提结果：{}", result);
            }
            return result;
        }
    
        /**
         * 批量获取卡片对应的清理规则ID
         *
         * @param restartEntity 重启分录
         * @param orgId 组织id
         * @return 实物卡片主id_折旧用途id 到清理规则ID的映射
         */
        private Map<String, Long> batchGetClearDepreRuleIdMap(DynamicObjectCollection restartEntity, long orgId) {
            // Duplicate card ids are harmless here, because they only feed an "in" filter.
            List<Long> realCardMasterIds = new ArrayList<>(restartEntity.size());
            Set<Long> depreUseIdSet = new HashSet<>(restartEntity.size());
            for (DynamicObject entityDynObj : restartEntity) {
                DynamicObject clearBillDetailDynObj = entityDynObj.getDynamicObject("clearbilldetailid");
                long realCardMasterId = clearBillDetailDynObj.getLong("realcardmasterid");
                long depreUseId = entityDynObj.getLong("entitydepreuse.id");
                realCardMasterIds.add(realCardMasterId);
                depreUseIdSet.add(depreUseId);
            }
            // With no rows, an empty map is returned. getOrDefault then yields rule id 0 for every
            // lookup.
            if (realCardMasterIds.isEmpty()) {
                return new HashMap<>(0);
            }
            // Matches financial card rows by card, by depreciation use, and by endperiod equal to
            // the fixed value shown.
            QFilter[] filters = new QFilter[]{
                    new QFilter("realcardmasterid", "in", realCardMasterIds),
                    new QFilter("depreuse", "in", depreUseIdSet),
                    new QFilter("endperiod", "=", 99999999999L)
            };
            // Only the card id, use id and asset category long number are fetched, since these are
            // all the rule lookup needs.
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", Fa.comma("realcardmasterid", "depreuse.id", "assetcat.longnumber"), filters);
    
            // 存放折旧用途关联的资产政策清理规则
            Map<Long, Map<String, AssetPolicyEntryModel>> depreUseId2PolicyMap = new HashMap<>(depreUseIdSet.size());
    
            // Policy entries are loaded once per distinct use. A use whose org has no book gets no
            // policy map, and its cards end up with rule 0.
            for (Long depreUseId : depreUseIdSet) {
                DynamicObject assetBook = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId, Fa.comma("id", "periodtype"));
                if (assetBook != null) {
                    Map<String, AssetPolicyEntryModel> policyMap = AssetPolicyHelper.loadPolicyAllEntryModelByBook(assetBook.getLong("id"));
                    depreUseId2PolicyMap.put(depreUseId, policyMap);
                }
            }
            Map<String, Long> result = new HashMap<>(finCards.size());
            if (finCards != null) {
                for (DynamicObject finCard : finCards) {
                    long realCardMasterId = finCard.getLong("realcardmasterid");
                    long depreUseId = finCard.getLong("depreuse.id");
                    String assetCatLongNumber = finCard.getString("assetcat.longnumber");
                    // Stays 0 when the use has no policy map, the category is missing, or no
                    // policy entry matches.
                    long clearDepreRuleId = 0L;
                    Map<String, AssetPolicyEntryModel> policyMap = depreUseId2PolicyMap.get(depreUseId);
                    if (policyMap != null && assetCatLongNumber != null) {
                        // 处理父分类: the category's own entry, else the nearest parent category's.
                        // For example, category "01.02.03" with no entry of its own takes the entry
                        // keyed "01.02" before "01", and never that of a category "01.0".
                        AssetPolicyEntryModel policyEntry = AssetPolicyHelper.matchEntryModelByLongNumber(assetCatLongNumber, policyMap);
                        if (policyEntry != null) {
                            clearDepreRuleId = policyEntry.getClearDepreRuleId();
                        }
                    }
                    // The "cardId_useId" key, for example "1001_7", must match the key built from
                    // the restart row in getId2CalcResultModelMap.
                    result.put(realCardMasterId + "_" + depreUseId, clearDepreRuleId);
                }
            }
            return result;
        }
    
    
    
    
        private Map<Long, CalcResultModel> depreClearValue2RestartBill(long orgId, long depreUseId, Long clearBillEntryBizPeriodId, Long reStartPreviousPeriodId, Map<Long, ClearValue> realMasterId2ClrValueMap) {
            // The actual re-depreciation is done by DailyDepreImpl. This method only wraps its
            // per-card amount maps into CalcResultModel.
            DailyDepreImpl dailyDepreImpl = new DailyDepreImpl();
            Map<Long, Map<String, BigDecimal>> calcResultMap = dailyDepreImpl.depreClearValue2Restartbill(orgId, depreUseId, clearBillEntryBizPeriodId, reStartPreviousPeriodId, realMasterId2ClrValueMap);
            // 包装返回结果
            Map<Long, CalcResultModel> result = new HashMap<>(calcResultMap.size());
            calcResultMap.forEach((realMasterId, resultMap) -> {
                // A missing amount defaults to zero, so the written-back fields are never null for
                // cards present in the returned map.
                BigDecimal addedAccumDepre = resultMap.getOrDefault("addedAccumDepre", BigDecimal.ZERO);
                BigDecimal reStartAddedDepredAmount = resultMap.getOrDefault("reStartAddedDepredAmount", BigDecimal.ZERO);
                result.put(realMasterId, new CalcResultModel(addedAccumDepre, reStartAddedDepredAmount));
            });
            return result;
        }
    
    
        /**
         * Holds the two amounts for one card. The accumulated depreciation is written to
         * addeddepre, and the catch-up depreciation amount is written to addeddepreamount.
         */
        static class CalcResultModel {
            // 累计折旧
            private BigDecimal addedAccumDepre;
            // 折旧额
            private BigDecimal reStartAddedDepredAmount;
    
            public CalcResultModel(BigDecimal addedAccumDepre, BigDecimal reStartAddedDepredAmount) {
                this.addedAccumDepre = addedAccumDepre;
                this.reStartAddedDepredAmount = reStartAddedDepredAmount;
            }
    
            public BigDecimal getAddedAccumDepre() {
                return addedAccumDepre;
            }
    
            public void setAddedAccumDepre(BigDecimal addedAccumDepre) {
                this.addedAccumDepre = addedAccumDepre;
            }
    
            public BigDecimal getReStartAddedDepredAmount() {
                return reStartAddedDepredAmount;
            }
    
            public void setReStartAddedDepredAmount(BigDecimal reStartAddedDepredAmount) {
                this.reStartAddedDepredAmount = reStartAddedDepredAmount;
            }
    
            @Override
            public String toString() {
                return "CalcResultModel{" +
                        "addedAccumDepre=" + addedAccumDepre +
                        ", reStartAddedDepredAmount=" + reStartAddedDepredAmount +
                        '}';
            }
        }
    }
