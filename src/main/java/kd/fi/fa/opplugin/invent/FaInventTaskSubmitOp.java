/*
 * Submits inventory tasks. Before the transaction it counts each task's inventory records into
 * account, profit and loss totals and writes them onto the task. It then locks the task ids and
 * audits the tasks' records that still have billstate "A", and submission goes ahead only if every
 * lock and every audit succeeds. The lock result stays in lockMap between
 * beginOperationTransaction and onReturnOperation, which releases it. FaRecordInventedValidator
 * runs first and rejects tasks that still have records in inventorystate "B".
 */
package kd.fi.fa.opplugin.invent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.utils.FaInventoryTaskLockUtil;
import kd.fi.fa.opplugin.invent.validator.FaRecordInventedValidator;

/**
 * 盘点任务提交OP
 */
public class FaInventTaskSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Used only as the algorithm key for the DB.queryDataSet call in beginOperationTransaction.
     */
    private static final String ALGO_KEY = FaInventTaskSubmitOp.class.getName();
    private final static Log logger = LogFactory.getLog(FaInventTaskSubmitOp.class);

    /**
     * Set by the lock call in beginOperationTransaction and read by onReturnOperation to unlock.
     * It stays null if that method throws before the lock step, for example while counting
     * records, and then nothing is unlocked.
     */
    private Map<String, Boolean> lockMap = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //盘盈、盘亏及账面数量统计字段
        e.getFieldKeys().add("profitsum");
        e.getFieldKeys().add("losssum");
        e.getFieldKeys().add("accountsum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaRecordInventedValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A set, so a task that appears twice among the data entities yields a single id in the IN
        // clause.
        Set<Object> taskIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            taskIds.add(dataEntity.getLong("id"));
        }
        //收集盘盈盘亏数据
        Map<Long, Map<String, Integer>> taskInfoMap = new HashMap<>(dataEntities.length);
        SqlBuilder accountSumSb = new SqlBuilder();
        accountSumSb.append("select finventorytaskid taskid,fdifference from t_fa_inventory_record where");
        accountSumSb.appendIn("finventorytaskid", taskIds.toArray());
        try (DataSet ds =DB.queryDataSet(ALGO_KEY, DBRoute.of("fa"), accountSumSb)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // The first row seen for a task creates its counters at accountsum 1, with profit
                // or loss set to 1 by the sign of fdifference, and later rows only increment them.
                // For example, differences 2, -1 and 0 give accountsum 3, profitsum 1 and losssum
                // 1, because a zero difference counts toward neither profit nor loss.
                if (!taskInfoMap.containsKey(row.getLong("taskid"))) {
                    Map<String, Integer> info = new HashMap<>(3);
                    info.put("accountsum", 1);
                    int profit = 0;
                    int loss = 0;
                    if (row.getInteger("fdifference") > 0) {
                        profit = 1;
                    }
                    if (row.getInteger("fdifference") < 0) {
                        loss = 1;
                    }
                    info.put("profitsum", profit);
                    info.put("losssum", loss);
                    taskInfoMap.put(row.getLong("taskid"), info);
                } else {
                    Map<String, Integer> info = taskInfoMap.get(row.getLong("taskid"));
                    info.compute("accountsum", (k, v) -> v + 1);
                    if (row.getInteger("fdifference") > 0) {
                        info.compute("profitsum", (k, v) -> v + 1);
                    }
                    if (row.getInteger("fdifference") < 0) {
                        info.compute("losssum", (k, v) -> v + 1);
                    }
                }
            }
        }
        //记录盘盈盘亏数据
        for (DynamicObject dataEntity : dataEntities) {
            long taskId = dataEntity.getLong("id");
            // A task with no record rows is absent from the map, so its loaded count fields are
            // left unchanged rather than set to zero.
            if (taskInfoMap.containsKey(taskId)) {
                dataEntity.set("accountsum", taskInfoMap.get(taskId).get("accountsum"));
                dataEntity.set("profitsum", taskInfoMap.get(taskId).get("profitsum"));
                dataEntity.set("losssum", taskInfoMap.get(taskId).get("losssum"));
            }
        }
        //提交任务前自动审核暂存的盘点记录
        QFilter qFilter = new QFilter("inventorytask", "in", taskIds);
        qFilter.and("billstate", "=", "A");
        //加锁
        lockMap = FaInventoryTaskLockUtil.lock(taskIds);
        logger.info("locked result:{}", lockMap);
        //判断是否有锁失败
        if (!lockMap.containsValue(false)) {
            // Record ids are ordered by inventorytask and passed to the "audit" operation of
            // fa_inventory_record in a single call.
            List<Object> unConfirmedRecordIds = QueryServiceHelper.queryPrimaryKeys("fa_inventory_record", qFilter.toArray(), "inventorytask", -1);
            if (!unConfirmedRecordIds.isEmpty()) {
                OperationResult result = OperationServiceHelper.executeOperate(
                        "audit",
                        "fa_inventory_record",
                        unConfirmedRecordIds.toArray(new Object[0]),
                        OperateOption.create()
                );
                // The submit is cancelled and an exception carries the audit message, so the tasks
                // are not submitted while any of their records remains unaudited.
                if (!result.isSuccess()) {
                    e.setCancelOperation(true);
                    throw new KDBizException(result.getMessage());
                }
            }
        } else {
            // The lock result, including any locks that were acquired, is still stored in lockMap
            // at this point.
            String errMsg=ResManager.loadKDString("盘点任务及对应的盘点记录多人正在同时操作，请稍后再试。", "FaInventTaskSubmitOp_1", "fi-fa-opplugin");
            throw new KDBizException(errMsg);
        }

    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        //解锁
        if (lockMap != null) {
            Map<String, Boolean> unlockMap = FaInventoryTaskLockUtil.unlock(lockMap);
            logger.info("unlocked result:{}", unlockMap);
        }
    }
}
