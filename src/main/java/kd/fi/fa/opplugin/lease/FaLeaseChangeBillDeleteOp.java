/*
 * Runs the delete of lease change and partial-termination bills. After the parent step it passes
 * the bills to LeaseChangeUtil.deleteChangeBakContract, and the lock config is picked by entity
 * name.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

/**
 * 「租赁变更单」的删除操作
 */
public class FaLeaseChangeBillDeleteOp extends AbstractPcLockOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // These contract references, including changebakcontract, are loaded so the delete step
        // can read them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("leasecontract");
        fieldKeys.add("changebakcontract");
        fieldKeys.add("befcontract");
        fieldKeys.add("aftcontract");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        LeaseChangeUtil.deleteChangeBakContract(e.getDataEntities());
    }

    /**
     * Any entity name other than the two bill types adds no lock config.
     */
    protected void setPcLockCofig() {
        String name = billEntityType.getName();
        if ("fa_lease_change_bill".equals(name)) {
            super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
        } else if("fa_lease_part_ter".equals(name)){
            super.pcLockCofigBillNoList.add("FA_LEASE_PART_TER_CONFIG_01");
        }
    }
}
