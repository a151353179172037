/*
 * Undoes what generation produced for inventory tasks. After FaInventTaskDeleteRecordValidator, it
 * collects the selected task ids and removes their fa_inventory_record rows through the entity
 * delete service. It then removes their t_fa_inventory_entrust rows with raw SQL on the fa route,
 * and finally sets the tasks back to status B.
 */
package kd.fi.fa.opplugin.invent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.opplugin.invent.validator.FaInventTaskDeleteRecordValidator;

public class FaInventTaskDeleteRecordOp extends FaInventTaskOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaInventTaskDeleteRecordValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final List<Object> taskIds = new ArrayList<>(e.getDataEntities().length);
        // 获取任务列表，然后删除这些任务的盘点记录以及委托记录

        for (DynamicObject inventoryTask : e.getDataEntities()) {
            taskIds.add(inventoryTask.getLong("id"));
        }
        final SqlBuilder sb = new SqlBuilder();

        final QFilter qFilter = new QFilter("inventorytask", "in", taskIds);
        final MainEntityType recordObjType = MetadataServiceHelper.getDataEntityType("fa_inventory_record");
        // A limit of -1 returns every matching record id; the delete is skipped when there are
        // none, so the delete service is never called with an empty array.
        final List<Object> pks =
                QueryServiceHelper.queryPrimaryKeys(
                        "fa_inventory_record", qFilter.toArray(), "id", -1);
        if (!pks.isEmpty()) {
            DeleteServiceHelper.delete(recordObjType, pks.toArray());
        }
        // The entrust rows are removed by direct SQL on the task id column rather than through the
        // delete service, and this runs even when the task had no inventory records.
        sb.append("delete from t_fa_inventory_entrust where ", new Object[0])
                .appendIn("finventorytaskid", taskIds);

        DB.execute(DBRoute.of("fa"), sb);

        // Status B is set whatever state the task had before, for example C after record
        // generation.
        super.updateTaskStatus(taskIds, FaInventoryTaskStatus.B);
    }
}
