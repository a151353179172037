/*
 * Requires the merge date to fall in the current period of every asset book of the bill's org;
 * the books whose current period does not hold it are named in the error. Skipped for
 * tax-depreciation business.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.utils.FaOpUtils;

public class FaMergeBillMergeDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "mergedate");
            if (!bookNames.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合并日期不在账簿当前期间：%s。",
                        "FaMergeBillMergeDateValidator_0", "fi-fa-opplugin", new Object[0]), bookNames));
            }
        }
    }
}
