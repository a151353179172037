/*
 * Rejects a merge when a card it touches is on a restart bill not yet audited.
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

public class FaMergeBillReStartRealBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            Set<String> billNos = FaMergeBillUtils.findBillNos("fa_restartrealbill", "restartentity.realcard",
                    FaMergeBillUtils.getMergeBillRealCardIds(mergeBill), new QFilter("billstatus", "!=", "C"));
            if (!billNos.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片存在未审核的已折旧停用卡片再使用单“%s”，不能合并。",
                        "FaMergeBillReStartRealBillValidator_0", "fi-fa-opplugin", new Object[0]), String.join(",", billNos)));
            }
        }
    }
}
