/*
 * Blocks submission of inventory tasks whose counting is unfinished. One query loads every record
 * of the batch's tasks that has inventorystate "B", and each task with at least one such record
 * gets an error stating that its progress must reach 100%.
 */
package kd.fi.fa.opplugin.invent.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验盘点任务的盘点进度是否已达100%
 */
public class FaRecordInventedValidator extends AbstractValidator {
    @Override
    public void validate() {
        int taskCount = dataEntities.length;
        List<Object> taskIds = new ArrayList<>(taskCount);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The primary keys of the whole batch go into one IN filter, so there is a single
            // query instead of one per task.
            taskIds.add(dataEntity.getBillPkId());
        }
        QFilter qFilter = new QFilter("inventorytask", "in", taskIds);
        // Any record with inventorystate "B" counts as unfinished. Only the task id of such
        // records is needed.
        qFilter.and("inventorystate", "=", "B");
        String fields = "id,inventorytask";
        DynamicObjectCollection recordCollection = QueryServiceHelper.query("fa_inventory_record", fields, qFilter.toArray(), "inventorytask");

        // A set, so a task with several unfinished records is recorded once and receives a single
        // error message.
        Set<Long> errorTaskIds = new HashSet<>(taskCount);
        for (DynamicObject record : recordCollection) {
            errorTaskIds.add(record.getLong("inventorytask"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // For example, if tasks 10 and 11 are submitted and only task 11 has a record in state
            // "B", the set holds {11} and only task 11 is rejected.
            if (errorTaskIds.contains(dataEntity.getDataEntity().getLong("id"))) {
                String errorMsg = String.format(
                        ResManager.loadKDString("盘点任务“%1$s”的盘点进度为%2$s才可提交。","FaRecordInventedValidator_1", "fi-fa-opplugin"),
                        dataEntity.getDataEntity().getString("number"),
                        "100%"
                );
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
