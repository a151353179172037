package kd.fi.fa.business.busyrecord;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

/**
 * Base of the operation plug-ins of the card business bills. Before the transaction it tells
 * whether the batch belongs to tax depreciation (isTaxDepre), so the subclasses skip their
 * ordinary card writes for it.
 */
public abstract class AbstractBusyRecordServicePlugin extends AbstractOperationServicePlugIn {
    /** 本批单据全部为税务折旧业务 */
    protected boolean isTaxDepre;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(e.getDataEntities());
    }
}
