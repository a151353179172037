/*
 * Checks lease contracts for later business, here which contracts have a partial termination bill.
 */
package kd.fi.fa.business.lease;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租赁合同后续业务检查
 */
public class LeaseFutureBizChecker {

    /**
     * 存在租赁部分终止单的合同id
     */
    public static Set<Long> getPartTerLeaseContractId(List<Long> contractIds) {
        // Uses one query with an in filter; a contract with several partial termination bills
        // appears once because the ids go into a set.
        return QueryServiceHelper.query("fa_lease_part_ter", "leasecontract",
                new QFilter[]{new QFilter("leasecontract", "in", contractIds)})
                .stream().map(v -> v.getLong("leasecontract")).collect(Collectors.toSet());
    }
}
