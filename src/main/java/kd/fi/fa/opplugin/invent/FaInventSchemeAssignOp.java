/*
 * Runs when inventory schemes are assigned. Once FaInventSchemeAssignValidator has checked the
 * selection, it walks each scheme's scope entries and their split-detail task rows inside the
 * operation transaction. It collects the ids of tasks still in status A and moves them all to B
 * with a single load and update.
 */
package kd.fi.fa.opplugin.invent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.opplugin.invent.validator.FaInventSchemeAssignValidator;

public class FaInventSchemeAssignOp extends FaInventOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // entrystatus is needed by the status check in beginOperationTransaction, and billstate is
        // needed by the validator; neither is loaded by the base plugin.
        e.getFieldKeys().add("billstate");
        e.getFieldKeys().add("entrystatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaInventSchemeAssignValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final List<Object> taskIds = new ArrayList<>(100);
        // 收集状态为A的任务，统一设置为B
        for (final DynamicObject scheme : e.getDataEntities()) {
            final DynamicObjectCollection scopes = scheme.getDynamicObjectCollection("entryentity");
            for (final DynamicObject scope : scopes) {
                final DynamicObjectCollection tasks = scope.getDynamicObjectCollection("splitdetailentity");
                for (final DynamicObject task : tasks) {
                    // Only rows whose entrystatus is exactly "A" are collected, because the
                    // literal is compared first; null or any other value is skipped, so tasks
                    // already at B or C are left as they are.
                    if ("A".equals(task.getString("entrystatus"))) {
                        taskIds.add(task.getLong("id"));
                    }
                }
            }
        }

        // This runs once for all schemes together; if no row matched, updateTaskStatus returns
        // before querying.
        updateTaskStatus(taskIds, FaInventoryTaskStatus.B);
    }
}
