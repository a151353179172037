/*
 * Withdraws the assignment of inventory tasks. After FaInventTaskUnAssignValidator accepts the
 * tasks and the parent class's own transaction step runs, the task ids are collected and the
 * inherited updateTaskStatus sets them back to status A.
 */
package kd.fi.fa.opplugin.invent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.opplugin.invent.validator.FaInventTaskUnAssignValidator;

/**
 * 盘点任务撤销下达
 */
public class FaInventTaskUnAssignOp extends FaInventTaskOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaInventTaskUnAssignValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<Object> taskIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject task : e.getDataEntities()) {
            taskIds.add(task.getLong("id"));
        }
        // Status A is the "not assigned" state, the same value FaInventTaskAssignValidator
        // requires before a task can be assigned.
        super.updateTaskStatus(taskIds, FaInventOp.FaInventoryTaskStatus.A);
    }
}
