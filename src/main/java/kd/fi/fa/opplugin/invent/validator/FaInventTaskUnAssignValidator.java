/*
 * Checks inventory tasks before their assignment is withdrawn. A task must have billstatus "A" and
 * status "B" (assigned), and its scheme, if set, must not be closed. This mirrors
 * FaInventTaskAssignValidator, except for the status required.
 */
package kd.fi.fa.opplugin.invent.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 盘点任务撤销下达校验器
 */
public class FaInventTaskUnAssignValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject task = dataEntity.getDataEntity();
            String number = task.getString("number");
            String billStatus = task.getString("billstatus");
            // Only draft tasks, with billstatus "A", can be withdrawn.
            if (!"A".equals(billStatus)) {
                String msg = String.format(
                        ResManager.loadKDString("盘点任务撤销失败，单据状态不是“暂存”。", "FaInventTaskUnAssignValidator_1", "fi-fa-opplugin"),
                        number
                );
                addErrorMessage(dataEntity, msg);
            }
            String status = task.getString("status");
            // Only assigned tasks, with status "B", can be withdrawn. A task that has moved on to
            // "C" (records generated) is rejected here.
            if (!"B".equals(status)) {
                String msg = String.format(
                        ResManager.loadKDString("盘点任务撤销失败，业务状态不是“已下达”。", "FaInventTaskUnAssignValidator_2", "fi-fa-opplugin"),
                        number
                );
                addErrorMessage(dataEntity, msg);
            }
            DynamicObject scheme = task.getDynamicObject("inventschemeid");
            // With no scheme referenced, the closed-scheme check is skipped.
            if (scheme != null) {
                String schemeStatus = scheme.getString("billstate");
                if ("C".equals(schemeStatus)) {
                    String msg = String.format(
                            ResManager.loadKDString("盘点任务撤销失败，盘点方案已关闭，不能撤销任务。", "FaInventTaskUnAssignValidator_3", "fi-fa-opplugin"),
                            dataEntity.getRowIndex()
                    );
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
