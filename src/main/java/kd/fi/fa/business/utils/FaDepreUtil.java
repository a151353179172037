/*
 * Tells whether depreciation summaries (fa_depre_sum) have vouchers. A voucher made from a bill
 * is recorded in the accounting platform's tracker (ai_daptracker: source entity, source bill id,
 * voucher id).
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaDepreUtil {

    private static final String DEPRE_SUM = "fa_depre_sum";

    /**
     * 组织、折旧用途在该期间之后（includeCurPeriod为true时含该期间）的折旧汇总是否已生成凭证
     */
    public static boolean hasVoucher(Long orgId, Long depreUseId, Long periodId, boolean includeCurPeriod) {
        // A null periodId becomes 0, so with includeCurPeriod false the filter is period > 0 and
        // matches every summary of the org and use whose period id is above 0.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", includeCurPeriod ? ">=" : ">", periodId == null ? 0L : periodId)};
        List<Object> sumIds = new ArrayList<>(8);
        for (DynamicObject sum : QueryServiceHelper.query(DEPRE_SUM, "id", filters)) {
            sumIds.add(sum.get("id"));
        }
        // When no summary matches, the method returns false at once and never sends an empty id
        // list to the tracker.
        return !sumIds.isEmpty() && hasVoucherV2(sumIds, DEPRE_SUM);
    }

    /**
     * 折旧汇总是否有已生成凭证的
     */
    public static boolean hasVoucher(Collection<Object> depreSumIds) {
        return hasVoucherV2(depreSumIds, DEPRE_SUM);
    }

    /**
     * 该业务对象（entity）的这些单据是否有已生成凭证的
     */
    public static boolean hasVoucherV2(Collection<Object> billIds, String entity) {
        // A bill counts as vouchered when any tracker row of this entity type points at it with a
        // voucher id other than 0; only existence is checked, not how many.
        return QueryServiceHelper.exists("ai_daptracker", new QFilter[]{new QFilter("billtype", "=", entity),
                new QFilter("sourcebillid", "in", billIds), new QFilter("voucherid", "!=", 0L)});
    }
}
