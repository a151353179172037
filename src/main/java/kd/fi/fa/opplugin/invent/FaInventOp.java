/*
 * Base operation plugin that gives its subclasses one shared step: setting the status of a batch
 * of inventory task records.
 */
package kd.fi.fa.opplugin.invent;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FaInventOp extends AbstractOperationServicePlugIn {

  // status 只会有三个状态 A B C
  public enum FaInventoryTaskStatus {
    A, B, C
  }

  /**
   * Loads only id and status of each listed fa_inventory_task, writes the enum constant's name (A,
   * B or C) into status and saves them in one update; an empty list returns early, so no query
   * runs.
   */
  void updateTaskStatus(List<Object> taskIds, FaInventoryTaskStatus status) {
    if (taskIds.isEmpty()) {
      return;
    }
    final QFilter qFilter = new QFilter("id", "in", taskIds);
    DynamicObject[] tasks =
        BusinessDataServiceHelper.load(
            "fa_inventory_task", "id,status", qFilter.toArray());

    for (DynamicObject task : tasks) {
      task.set("status", status.name());
    }
    SaveServiceHelper.update(tasks);
  }

}
