/*
 * Checks inventory tasks before their inventory records are cleared. A task fails if its scheme is
 * closed, if its billstatus is not "A", if its status is not "C" (records generated) or if any of
 * its records already has billstate "C". Every check runs, so errors accumulate on one task.
 */
package kd.fi.fa.opplugin.invent.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 盘点任务清除盘点记录
 */
public class FaInventTaskDeleteRecordValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject task = dataEntity.getDataEntity();
            DynamicObject scheme = task.getDynamicObject("inventschemeid");
            // The closed check applies only when the task references a scheme.
            if (scheme != null) {
                String schemeStatus = scheme.getString("billstate");

                if ("C".equals(schemeStatus)) {
                    String msg = String.format(
                            ResManager.loadKDString("盘点任务清除盘点记录失败，盘点方案已关闭，不能清除盘点记录。", "FaInventTaskDeleteRecordValidator_1", "fi-fa-opplugin"),
                            dataEntity.getRowIndex()
                    );
                    addErrorMessage(dataEntity, msg);
                }
            }

            String billStatus = task.getString("billstatus");
            // Only draft tasks, with billstatus "A", may have their records cleared.
            if (!"A".equals(billStatus)) {
                String msg =
                        ResManager.loadKDString("盘点任务清除盘点记录失败，单据状态不是“暂存”。", "FaInventTaskDeleteRecordValidator_2", "fi-fa-opplugin");

                addErrorMessage(dataEntity, msg);
            }
            String status = task.getString("status");
            // Status "C" means records have been generated. Tasks in "A" or "B" have no records to
            // clear and are rejected.
            if (!"C".equals(status)) {
                String msg =
                        ResManager.loadKDString("盘点任务清除盘点记录失败，业务状态不是“已生成”。", "FaInventTaskDeleteRecordValidator_3", "fi-fa-opplugin");
                addErrorMessage(dataEntity, msg);
            }

            //判断是否已经确认的盘点记录
            QFilter qFilter = new QFilter("inventorytask", "=", task.getLong("id"));
            qFilter.and("billstate", "=", "C");

            if (QueryServiceHelper.exists("fa_inventory_record", qFilter.toArray())) {
                String msg = ResManager.loadKDString("盘点任务清除盘点记录失败，存在已确认的盘点记录。", "FaInventTaskDeleteRecordValidator_4", "fi-fa-opplugin");
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
