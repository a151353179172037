/*
 * Rejects a merge when a card it touches has a change bill dated after the merge date.
 * Skipped for tax-depreciation business.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

public class FaMergeBillChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            Set<String> billNos = FaMergeBillUtils.findBillNos("fa_change_dept", "fieldentry.realcard1",
                    FaMergeBillUtils.getMergeBillRealCardIds(mergeBill), new QFilter("changedate", ">", mergeBill.getDate("mergedate")));
            if (!billNos.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片存在合并日期之后的变更单“%s”，不能合并。",
                        "FaMergeBillChangeValidator_0", "fi-fa-opplugin", new Object[0]), String.join(",", billNos)));
            }
        }
    }
}
