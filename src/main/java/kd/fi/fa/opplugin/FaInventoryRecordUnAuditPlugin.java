/*
 * Runs the unconfirm operation on inventory records. The validator first queries, in one call,
 * which of the records' tasks have billstatus "B" or "C". It then rejects records with no task,
 * records whose task is in that set, records not in billstate "C", and records whose
 * inventorystate is also "C". Inside the transaction, each task is locked and lockMap keeps the
 * result, which onReturnOperation later releases.
 */
package kd.fi.fa.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaInventoryTaskLockUtil;

/**
 * 盘点记录反确认
 */
public class FaInventoryRecordUnAuditPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FaInventoryRecordUnAuditPlugin.class);
    /**
     * Null until beginOperationTransaction locks; onReturnOperation skips unlocking while it is
     * null.
     */
    private Map<String, Boolean> lockMap = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Loads all entity fields so the validator can read number, billstate, inventorystate and
        // the task reference.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                // 批量查询所有盘点记录对应的盘点任务是否已提交
                Set<Object> taskIds = new HashSet<Object>(1);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject task = dataEntity.getDataEntity().getDynamicObject("inventorytask");
                    if (task != null) {
                        taskIds.add(task.getLong("id"));
                    }
                }

                QFilter qFilter = new QFilter("id", "in", taskIds);
                // Tasks in "B" or "C" count as submitted. For example, if records point to tasks 1
                // and 2 and only task 2 is "B", only task 2's records get the message.
                qFilter.and("billstatus", "in", new String[]{"B", "C"});
                List<Object> submittedTaskIds = QueryServiceHelper.queryPrimaryKeys("fa_inventory_task", qFilter.toArray(), "id", -1);
                // A set gives constant-time contains lookups in the loop below.
                Set<Object> submittedTaskIdSet = new HashSet<>(submittedTaskIds);

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // The number is set before any check, so every message for this record carries
                    // it.
                    dataEntity.setBillNo(bill.getString("number"));
                    DynamicObject task = dataEntity.getDataEntity().getDynamicObject("inventorytask");
                    if (task == null) {
                        // 盘点记录对应的盘点任务异常
                        String errorMsg = ResManager.loadKDString("盘点记录对应的盘点任务异常，不允许反确认。", "FaInventoryRecordUnAuditPlugin_2", "fi-fa-opplugin", new Object[0]);
                        addMessage(dataEntity, errorMsg);
                    } else {
                        long taskId = task.getLong("id");
                        // The checks are not exclusive; one record can collect several messages.
                        if (submittedTaskIdSet.contains(taskId)) {
                            // 盘点任务的单据状态为“暂存”时，才允许反确认盘点记录
                            String errorMsg = ResManager.loadKDString("盘点任务的单据状态“暂存”时，才允许反确认盘点记录。", "FaInventoryRecordUnAuditPlugin_3", "fi-fa-opplugin", new Object[0]);
                            addMessage(dataEntity, errorMsg);
                        }

                        String billState = bill.getString("billstate");
                        String inventoryState = bill.getString("inventorystate");

                        if (!"C".equals(billState)) {
                            this.addMessage(dataEntity, ResManager.loadKDString("记录未确认，不能反确认。", "FaInventoryRecordUnAuditPlugin_0", "fi-fa-opplugin", new Object[0]));
                        }

                        // A "C" record is refused again when its inventorystate is also "C".
                        if ("C".equals(billState) && "C".equals(inventoryState)) {
                            this.addMessage(dataEntity, ResManager.loadKDString("当前记录已生成差异，不能反确认。", "FaInventoryRecordUnAuditPlugin_1", "fi-fa-opplugin", new Object[0]));
                        }
                    }
                }
            }

        });
    }

    /**
     * 事务内对盘点任务加锁
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 记录对应的盘点任务加锁
        Set<Object> taskIds = new HashSet<>(1);

        // Records without a task add nothing, so only real tasks are locked.
        for (DynamicObject record : e.getDataEntities()) {
            DynamicObject task = record.getDynamicObject("inventorytask");
            if (task != null) {
                taskIds.add(task.getLong("id"));
            }
        }

        // 加锁
        lockMap = FaInventoryTaskLockUtil.lock(taskIds);
        logger.info("locked result:{}", lockMap);

        // 加锁失败，说明任务已经被锁，抛错
        if (lockMap.containsValue(Boolean.FALSE)) {
            String msg = ResManager.loadKDString("盘点任务及对应的盘点记录多人正在同时操作，请稍后再试。", "FaInventTaskSubmitOp_1", "fi-fa-opplugin", new Object[0]);
            throw new KDBizException(msg);
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        if (lockMap != null) {
            // Releases the locks taken in beginOperationTransaction.
            Map<String, Boolean> unlockMap = FaInventoryTaskLockUtil.unlock(lockMap);
            logger.info("unlocked result:{}", unlockMap);
        }
    }
}
