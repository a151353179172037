/*
 * Saves lease change and partial-termination bills inside the operation transaction. After the
 * parent step it updates the change backup contracts, then each bill's accounting org, and for
 * partial terminations it also sets the amortization date. The bill kind is read from the first
 * entity only, so all entities in one call are handled as one kind.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

public class FaLeaseChangeBillSaveOp extends AbstractPcLockOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("leasecontract");
        fieldKeys.add("changeitems");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaLeaseChangeBillSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // This reads entity [0], so an empty array would throw here.
        String entityType = e.getDataEntities()[0].getDataEntityType().getName();
        boolean isPartTer = "fa_lease_part_ter".equals(entityType);
        LeaseChangeUtil.updateChangeBakContract(getOption(), e, isPartTer);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            LeaseChangeUtil.updateAcctOrg(dataEntity);
        }
        if (isPartTer) {
            // Only partial terminations get their amortization date at save; the audit sets it for
            // both kinds.
            LeaseChangeUtil.setAmortizationDate(e.getDataEntities(), false);
        }
    }

    /**
     * Any other entity name adds no lock config.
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
