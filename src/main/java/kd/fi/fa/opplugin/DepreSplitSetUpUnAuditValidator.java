/*
 * Checks, before a batch of depreciation split setups is un-audited, that each one is still
 * allowed to go back. The bills are first grouped by begin period and depreciation use. That
 * grouping lets one query per group find audited setups in later periods for the same cards. Asset
 * books for the bills' orgs then supply each org and use's current period. Each bill is checked
 * against those results and is also grouped into a config. For each config, the depreciation
 * summaries it affects are checked for vouchers, and every bill of a config that has them is
 * failed together.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;

public class DepreSplitSetUpUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Org ids are collected so the asset books of all bills can be loaded in one query further
        // down.
        Set<Long> orgids = new HashSet(dataEntities.length);
        // Map of begin period id to depreuse id to realcard ids, so that later setups are queried
        // once per period and use pair instead of once per bill.
        Map<Long, Map<Long, Set<Long>>> periodGroup = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject vo = dataEntity.getDataEntity();
            orgids.add(vo.getLong("org.id"));
            Long periodid = vo.getLong("beginperiod.id");
            Map<Long, Set<Long>> depreUseGroup;
            if (periodGroup.containsKey(periodid)) {
                depreUseGroup = periodGroup.get(periodid);
            } else {
                depreUseGroup = new HashMap<>();
                periodGroup.put(periodid, depreUseGroup);
            }
            Long depreUseId = vo.getLong("depreuse.id");
            Set<Long> cardids;
            if (depreUseGroup.containsKey(depreUseId)) {
                cardids = depreUseGroup.get(depreUseId);
            } else {
                cardids = new HashSet<>();
                depreUseGroup.put(depreUseId, cardids);
            }
            cardids.add(vo.getLong("realcard.id"));
        }
        // Each entry is realcard id followed by depreuse id as one string, built the same way as
        // setUpKey in the per-bill loop so the two can be matched.
        Set<String> afterAuditKeys = new HashSet<>();
        for (Map.Entry<Long, Map<Long, Set<Long>>> e : periodGroup.entrySet()) {
            for (Map.Entry<Long, Set<Long>> de : e.getValue().entrySet()) {
                // Finds setups with status "C" for the same cards and use whose begin period is
                // greater than this group's; any hit blocks the un-audit of that card and use.
                DynamicObject[] afterSetUps = BusinessDataServiceHelper.load("fa_depresplitsetup",
                        "id,realcard.id,depreuse.id",
                        new QFilter[] {new QFilter("realcard.id", "in", de.getValue()),
                                new QFilter("beginperiod", ">", e.getKey()),
                                new QFilter("depreuse.id", "=", de.getKey()),
                                new QFilter("status", "=", "C")});
                for (DynamicObject afterSetUp : afterSetUps) {
                    afterAuditKeys.add("" + afterSetUp.getLong("realcard.id") + afterSetUp.getLong("depreuse.id"));
                }
            }
        }

        DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook",
                "id,org.id,depreuse.id,curperiod.id", new QFilter[] {new QFilter("org", "in", orgids)});
        // Key is org id followed by depreuse id, mapping to the book's current period; if two
        // books give the same key, the last one loaded wins.
        Map<String, Long> bookPeriodMap = new HashMap<>(books.length);
        for (DynamicObject book : books) {
            bookPeriodMap.put("" + book.getLong("org.id") + book.getLong("depreuse.id"), book.getLong("curperiod.id"));
        }

        // 折旧汇总配置
        Map<String, DepreConfig> configs = new HashMap<>(dataEntities.length);
        Map<String, List<ExtendedDataEntity>> configBills = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject vo = dataEntity.getDataEntity();
            String key = "" + vo.getLong("org.id") + vo.getLong("depreuse.id");
            // 当期期间
            Long curPeriodId = bookPeriodMap.get(key);
            // 当期期间才能反审核
            if (bookPeriodMap.containsKey(key) && vo.getLong("beginperiod.id") != curPeriodId) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("只能反审核当期分摊设置", "DepreSplitSetUpUnAuditValidator_0", "fi-fa-opplugin",
                                new Object[0]),
                        ErrorLevel.Error);
            }
            // 后期存在已审核分摊设置不能反审核
            String setUpKey = "" + vo.getLong("realcard.id") + vo.getLong("depreuse.id");
            if (afterAuditKeys.contains(setUpKey)) {
                this.addMessage(
                        dataEntity, ResManager.loadKDString("后期存在已审核分摊设置，请先反审核后期设置",
                                "DepreSplitSetUpUnAuditValidator_1", "fi-fa-opplugin", new Object[0]),
                        ErrorLevel.Error);
            }
            // 验证 是否构成折旧汇总;生成汇总配置
            DepreConfig config = new DepreConfig();
            config.setOrgid(vo.getLong("org.id"));
            config.setDepreuseid(vo.getLong("depreuse.id"));
            config.setBeginperiodid(vo.getLong("beginperiod.id"));
            // An unset end period (0) is replaced by 99999999999L, so open-ended configs always
            // get that same end value in their key.
            config.setEndperiodid(vo.getLong("endperiod.id") == 0 ? 99999999999L : vo.getLong("endperiod.id"));
            // Bills whose configs give the same string share one entry in configs and one list in
            // configBills, so the summary and voucher check below runs once per group.
            String configKey = config.toString();
            configs.put(configKey, config);

            List<ExtendedDataEntity> bills = configBills.get(configKey);
            if (bills == null) {
                bills = new ArrayList<>();
                configBills.put(configKey, bills);
            }
            bills.add(dataEntity);
        }
        
        //是否系统参数启用多凭证合并汇总
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        for (Map.Entry<String, DepreConfig> e : configs.entrySet()) {
            DepreConfig config = e.getValue();
            boolean enableSumMutilVoucher = false;
            Long orgId = config.getOrgid();
            if(orgId2SumMutilVou.get(orgId) != null){
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            }else{
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            //查询生效后期间
            QFilter orgFilter = new QFilter("org.id", "=", config.getOrgid());
            QFilter depreUseFilter = new QFilter("depreuse.id", "=", config.getDepreuseid());
            QFilter periodFilter = new QFilter("period.id", ">", config.getBeginperiodid());
            // With merged multi-voucher summing off, summaries of the begin period itself are
            // included (>=); with it on, only later periods are (>). For begin period P, summaries
            // for P are checked only in the first case.
            if(!enableSumMutilVoucher){
                periodFilter = new QFilter("period.id", ">=", config.getBeginperiodid());
            }
            //查询汇总ID
            DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[] {orgFilter, depreUseFilter, periodFilter});
            //是否有已生成凭证
            Set<Object> depreSumIdSet = new HashSet(16);
            for(DynamicObject depreSum : depreSumList){
                depreSumIdSet.add(depreSum.get("id"));
            }
            // An empty id set skips the voucher lookup; when vouchers exist, every bill in this
            // config's group gets the error, not only the first.
            if(depreSumIdSet.size() > 0 && FaDepreUtil.hasVoucher(depreSumIdSet)){
                List<ExtendedDataEntity> bills = configBills.get(e.getKey());
                for (ExtendedDataEntity dataEntity : bills) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("受影响的折旧汇总已生成凭证，不允许反审核", "DepreSplitSetUpUnAuditValidator_2",
                                    "fi-fa-opplugin", new Object[0]),
                            ErrorLevel.Error);
                }
            }
        }
    }
}
