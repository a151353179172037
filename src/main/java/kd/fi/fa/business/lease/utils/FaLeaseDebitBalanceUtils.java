/*
 * Maintains lease debt balance rows in the fa database.
 */
package kd.fi.fa.business.lease.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 租赁负债余额数据
 */
public class FaLeaseDebitBalanceUtils {

    /**
     * 变更单反审核：合同自变更摊销期间起按变更后合同计提的余额数据作废（删除），待重新计提。
     */
    public static void modifyDebitBalanceData4ChgUnaudit(List<Long> contractIds, Map<Long, Long> contractId2amortPeriodIdMap) {
        // One parameter pair per contract; a contract missing from the map gets a null period, and
        // under SQL comparison rules that deletes none of its rows.
        List<Object[]> params = new ArrayList<>(contractIds.size());
        for (Long contractId : contractIds) {
            params.add(new Object[]{contractId, contractId2amortPeriodIdMap.get(contractId)});
        }
        // A single batch removes each contract's rows from its amortization period onward.
        DB.executeBatch(DBRoute.of("fa"), "delete from t_fa_lease_debit_balance where fcontractmasterid = ? and famortizationperiodid >= ?", params);
    }
}
