/*
 * Base of the financial-card operation plug-ins. It loads each card's depreciation use and, before
 * the transaction, sets isTaxDepre when the cards belong to tax-depreciation books (see
 * FinSwitchUtils.isTaxDepre4Fin); the subclasses then leave the cards as they are.
 */
package kd.fi.fa.business.busypluginswitch;

import java.util.Arrays;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class FinSwitchByIsTaxBook extends AbstractOperationServicePlugIn {

    protected boolean isTaxDepre;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("depreuse.taxdepre");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        ExtendedDataEntity[] dataEntities = Arrays.stream(e.getDataEntities())
                .map(v -> new ExtendedDataEntity(v, 0)).toArray(ExtendedDataEntity[]::new);
        isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(dataEntities);
    }
}
