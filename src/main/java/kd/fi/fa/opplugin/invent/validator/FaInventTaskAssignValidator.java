/*
 * Checks inventory tasks before assignment. Each task needs billstatus "A" and status "A", and its
 * scheme, if one is set, must not have billstate "C". Every failing condition adds its own error,
 * so a single task can collect up to three messages.
 */
package kd.fi.fa.opplugin.invent.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 盘点任务下达校验器
 */
public class FaInventTaskAssignValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject task = dataEntity.getDataEntity();
            String number = task.getString("number");
            String billStatus = task.getString("billstatus");
            // billstatus "A" is the draft bill state the message refers to.
            if (!"A".equals(billStatus)) {
                String msg = String.format(
                        ResManager.loadKDString("盘点任务下达失败，单据状态不是“暂存”。", "FaInventTaskAssignValidator_1", "fi-fa-opplugin"),
                        number
                );
                addErrorMessage(dataEntity, msg);
            }
            String status = task.getString("status");
            // status "A" is the business state "not assigned". Tasks already in another state are
            // rejected so they are not assigned twice.
            if (!"A".equals(status)) {
                String msg = String.format(
                        ResManager.loadKDString("盘点任务下达失败，业务状态不是“未下达”。", "FaInventTaskAssignValidator_2", "fi-fa-opplugin"),
                        number
                );
                addErrorMessage(dataEntity, msg);
            }
            DynamicObject scheme = task.getDynamicObject("inventschemeid");
            // A task without a scheme skips the closed-scheme check and can pass on its own
            // statuses alone.
            if (scheme != null) {
                String schemeStatus = scheme.getString("billstate");

                if ("C".equals(schemeStatus)) {
                    String msg = String.format(
                            ResManager.loadKDString("盘点任务下达失败，盘点方案已关闭，不能下达任务。", "FaInventTaskAssignValidator_3", "fi-fa-opplugin"),
                            dataEntity.getRowIndex()
                    );
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
