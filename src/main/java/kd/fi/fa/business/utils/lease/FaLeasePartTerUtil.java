/*
 * Finds, for each given lease contract, a partial-termination bill (fa_lease_part_ter) whose push
 * status is "A", keyed by contract id.
 */
package kd.fi.fa.business.utils.lease;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租赁部分终止工具
 */
public class FaLeasePartTerUtil {

    /**
     * 合同下存在未下推变更单的部分终止单：key=合同id，value=部分终止单编号
     */
    public static Map<Long, String> getNotPushedLeaseContractIdFromPartTerByLeaseContractId(Set<Long> contractIds) {
        QFilter filter = new QFilter("leasecontract", "in", contractIds);
        filter.and("pushstatus", "=", "A");
        Map<Long, String> contractId2BillNo = new HashMap<>(contractIds.size());
        for (DynamicObject bill : QueryServiceHelper.query("fa_lease_part_ter", "leasecontract,billno", filter.toArray())) {
            // putIfAbsent keeps the first bill the query returns for a contract, and the query
            // sets no order.
            contractId2BillNo.putIfAbsent(bill.getLong("leasecontract"), bill.getString("billno"));
        }
        return contractId2BillNo;
    }
}
