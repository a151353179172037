/*
 * Immutable holder of one lease termination request: contract id, termination date, change-mode id
 * and renewal end date, all set once by the constructor and read through getters.
 */
package kd.fi.fa.business.model;

import java.util.Date;

/**
 * 租赁终止的一行：合同、终止日期、变更方式和续租结束日期
 */
public class LeaseTerminationParam {
    private final long contractId;
    private final Date leaseTerminationDate;
    private final long changeModeId;
    private final Date renewalEndDate;

    /**
     * No value is checked here; null dates are stored as given.
     */
    public LeaseTerminationParam(long contractId, Date leaseTerminationDate, long changeModeId, Date renewalEndDate) {
        this.contractId = contractId;
        this.leaseTerminationDate = leaseTerminationDate;
        this.changeModeId = changeModeId;
        this.renewalEndDate = renewalEndDate;
    }

    public long getContractId() {
        return contractId;
    }

    public Date getLeaseTerminationDate() {
        return leaseTerminationDate;
    }

    public long getChangeModeId() {
        return changeModeId;
    }

    public Date getRenewalEndDate() {
        return renewalEndDate;
    }
}
