/*
 * Applies lease change bills to their contracts at audit. For each bill it loads the lease
 * contract and the change backup contract, snapshots the contract, copies the backup's values into
 * it, snapshots it again, and saves all three together. The bill gets references to both snapshots
 * but is not saved here, so the caller must persist it.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.LeaseContractBackupUtils;

/**
 * 审核租赁变更单：备份变更前合同，把变更备份合同写回原合同，再备份变更后合同，单据记下两份备份。
 */
public class LeaseChangeHandler {
    private final DynamicObject[] bills;

    public LeaseChangeHandler(DynamicObject[] bills) {
        this.bills = bills;
    }

    public void handle() {
        for (DynamicObject bill : bills) {
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(bill.getLong("leasecontract.id"), "fa_lease_contract");
            DynamicObject changeBakContract = BusinessDataServiceHelper.loadSingle(bill.getLong("changebakcontract.id"), "fa_lease_contract");
            // The before snapshot must be taken before copy overwrites the contract; otherwise
            // both snapshots would hold the changed terms.
            DynamicObject befContract = LeaseContractBackupUtils.backup(contract);
            LeaseContractBackupUtils.copy(changeBakContract, contract);
            DynamicObject aftContract = LeaseContractBackupUtils.backup(contract);
            SaveServiceHelper.save(new DynamicObject[]{befContract, contract, aftContract});
            bill.set("befcontract", befContract);
            bill.set("aftcontract", aftContract);
        }
    }
}
