/*
 * Generates one clear bill for each selected part-termination bill and sets that bill's
 * clrpushstatus to "C". It loads date, quantity, amount, contract and status fields and registers
 * one validator. Inside the operation transaction, each bill is passed whole to
 * ClearBillGenerateFacade and the status is set. All bills are then saved together.
 */
package kd.fi.fa.opplugin.lease.parttermination;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.opplugin.lease.parttermination.validator.FaPartTerminationGenClearValidator;

/**
 * 部分终止生成清理单
 *
 */
public class FaPartTerminationGenClearOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the fields added here are loaded onto the bills, and each whole bill is later
        // passed to ClearBillGenerateFacade.
        e.getFieldKeys().add("effectivedate");
        e.getFieldKeys().add("amortizationdate");
        e.getFieldKeys().add("amortizationperiod");
        e.getFieldKeys().add("clearqty");
        e.getFieldKeys().add("acctorg");
        e.getFieldKeys().add("clrassetvalue");
        e.getFieldKeys().add("clraddupdepre");
        e.getFieldKeys().add("clrdecval");
        e.getFieldKeys().add("clrnetamount");
        e.getFieldKeys().add("clrpreresidualval");
        e.getFieldKeys().add("leasecontract");
        e.getFieldKeys().add("clrpushstatus");
        e.getFieldKeys().add("proportion");
        e.getFieldKeys().add("changemode");
        e.getFieldKeys().add("leasedebtorigin");
        e.getFieldKeys().add("leasedebtpresent");
        e.getFieldKeys().add("noconfirmfincost");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("leasedebtoriginbal");
        e.getFieldKeys().add("leasedebtpresentbal");
        e.getFieldKeys().add("noconfirmfincostbal");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This validator runs before beginOperationTransaction.
        e.addValidator(new FaPartTerminationGenClearValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        for (DynamicObject bill : e.getDataEntities()) {
            // 生成清理单
            new ClearBillGenerateFacade().generateClearBillByPartTermination(bill);
            bill.set("clrpushstatus", "C");
        }

        // A single save after the loop persists every status change at once, and only when no
        // bill's generation threw.
        SaveServiceHelper.save(e.getDataEntities());
    }
}
