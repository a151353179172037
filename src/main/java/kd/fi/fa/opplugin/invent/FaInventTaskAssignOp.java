/*
 * Assign operation on inventory tasks themselves. After FaInventTaskAssignValidator passes, every
 * selected task id is set to status B inside the operation transaction, with no check of its
 * current status.
 */
package kd.fi.fa.opplugin.invent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.opplugin.invent.validator.FaInventTaskAssignValidator;

public class FaInventTaskAssignOp extends FaInventTaskOp {

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.addValidator(new FaInventTaskAssignValidator());
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    // Sized to the selection because each entity adds exactly one id.
    final List<Object> taskIds = new ArrayList<>(e.getDataEntities().length);
    for (DynamicObject inventoryTask : e.getDataEntities()) {
      taskIds.add(inventoryTask.getLong("id"));
    }
    super.updateTaskStatus(taskIds, FaInventoryTaskStatus.B);
  }
}
