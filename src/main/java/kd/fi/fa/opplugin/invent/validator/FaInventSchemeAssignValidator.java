/*
 * Checks inventory schemes before tasks are assigned from them. A scheme is rejected if its
 * billstate is "C" (closed), or if none of the split detail rows under any scope entry still has
 * entrystatus "A". Both errors can be added to the same scheme.
 */
package kd.fi.fa.opplugin.invent.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 盘点方案下达盘点任务校验器
 */
public class FaInventSchemeAssignValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject scheme = dataEntity.getDataEntity();
            String status = scheme.getString("billstate");

            // The closed check does not skip the next check, so a closed scheme may get both error
            // messages.
            if ("C".equals(status)) {
                String msg = ResManager.loadKDString("盘点方案已关闭，不能下达任务。", "FaInventSchemeAssignValidator_1", "fi-fa-opplugin");
                addErrorMessage(dataEntity, msg);
            }

            // Starts as true and becomes false at the first split row with entrystatus "A". Both
            // loops stop there because one unassigned row is enough.
            boolean assigned = true;
            DynamicObjectCollection entryEntity = scheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject scope : entryEntity) {
                DynamicObjectCollection tasks = scope.getDynamicObjectCollection("splitdetailentity");
                for (DynamicObject task : tasks) {
                    if ("A".equals(task.getString("entrystatus"))) {
                        assigned = false;
                        break;
                    }
                }
                if (!assigned) {
                    break;
                }
            }
            // The flag also stays true when the scheme has no entries or no split rows, so an
            // empty scheme is reported as already fully assigned.
            if (assigned) {
                String msg = ResManager.loadKDString("所有任务均已下达，请勿重复下达。", "FaInventSchemeEditPlugin_4", "fi-fa-formplugin");
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
