/*
 * Helpers for clear bill operations. clearPeriodValuation stamps each bill with the current period
 * of its organisation's main book. checkDepreSumVouncher then reads that clearperiod to test
 * whether depreciation summaries from that period on already carry vouchers, so clearperiod must
 * be set first. The two maps passed to checkDepreSumVouncher are caches that the caller owns and
 * that fill up across calls for one batch.
 */
package kd.fi.fa.opplugin.clear;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 清理单工具类
 */
public class FaClearBillOpUtils {
    
    public static void clearPeriodValuation(BeforeOperationArgs args) {
        final DynamicObject[] dataEntities = args.getDataEntities();
        // Org ids are deduplicated so that main books are loaded once for each organisation.
        final Set<Long> orgIds = new HashSet<>(4);
        for (final DynamicObject dataEntity : dataEntities) {
            orgIds.add(dataEntity.getLong("org_id"));
        }
        final Collection<DynamicObject> books = FaUtils.getMainBookDyByOrgIds(orgIds);
        final Map<Long, DynamicObject> orgIdToCurPeriod = new HashMap<>(4);
        for (final DynamicObject book : books) {
            orgIdToCurPeriod.put(book.getLong(Fa.id("org")), book.getDynamicObject("curperiod"));
        }
        for (final DynamicObject dataEntity : dataEntities) {
            // A bill whose organisation has no main book gets null here.
            dataEntity.set("clearperiod", orgIdToCurPeriod.get(dataEntity.getLong("org_id")));
        }
    }
    /**
     * 校验当前期间或后续期间累计折旧是否已生成凭证，启用累计折旧汇总凭证，要取后续期间，即大于清理单用于处置的期间
     */
    public static String checkDepreSumVouncher(Map<Long, Boolean> orgId2SumMutilVou, DynamicObject clearBill, Map<String, String> orgIdAndPeriodId2SumHasVouMsg) {
        String curAndNextPeriodMsg = ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "FaClearBillAuditOp_1", "fi-fa-opplugin");
        String nextPeriodMsg = ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FaClearBillAuditOp_2", "fi-fa-opplugin");
        Long orgId = clearBill.getDynamicObject("org").getLong("id");
        boolean enableSumMutilVoucher;
        // The map caches the result by org, so the system parameter is read once for each
        // organisation in a batch.
        if (orgId2SumMutilVou.get(orgId) != null) {
            enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
        } else {
            enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
            orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
        }
        DynamicObject clearPeriod = clearBill.getDynamicObject("clearperiod");
        // The key joins the org id with the period object's string form. Only non-null results are
        // cached, so an org and period that pass are queried again on every call.
        String key = orgId + "_" + clearPeriod;
        if (orgIdAndPeriodId2SumHasVouMsg.containsKey(key)) {
            return orgIdAndPeriodId2SumHasVouMsg.get(key);
        }
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        // With summary multi-voucher enabled only later periods count; otherwise the clear period
        // itself counts too. For clear period id 100, enabled gives period.id > 100 and disabled
        // gives period.id >= 100, so periods are compared by id.
        QFilter periodFilter = new QFilter("period.id", ">", clearBill.getDynamicObject("clearperiod").getLong("id"));
        if (!enableSumMutilVoucher) {
            periodFilter = new QFilter("period.id", ">=", clearBill.getDynamicObject("clearperiod").getLong("id"));
        }
        DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{orgFilter, periodFilter});
        List<Object> depreSumIds = new ArrayList<>(16);
        for (DynamicObject depreSum : depreSumList) {
            depreSumIds.add(depreSum.get("id"));
        }
        // The message says which periods were checked; a null return means no voucher was found
        // and the operation may go on.
        if (FaDepreUtil.hasVoucherV2(depreSumIds, "fa_depre_sum")) {
            if (!enableSumMutilVoucher) {
                orgIdAndPeriodId2SumHasVouMsg.put(key, curAndNextPeriodMsg);
                return curAndNextPeriodMsg;
            }
            orgIdAndPeriodId2SumHasVouMsg.put(key, nextPeriodMsg);
            return nextPeriodMsg;
        }
        return null;
        
    }
}
