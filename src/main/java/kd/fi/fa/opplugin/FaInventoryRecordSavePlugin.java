/*
 * Validates and then fills in inventory records on save or import. The validator loads the stored
 * copy of each record by id and rejects records already stored as "C" and negative counts. Inside
 * the transaction, the records' inventory tasks are locked, and stored values overwrite the card
 * fields. The difference and states are then set. lockMap carries the lock result from
 * beginOperationTransaction to onReturnOperation, which releases it, so these two must run in that
 * order.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaInventoryTaskLockUtil;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 盘点记录保存
 */
public class FaInventoryRecordSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * Stays null until beginOperationTransaction locks, so onReturnOperation only unlocks when a
     * lock was attempted.
     */
    private Map<String, Boolean> lockMap = null;
    private static final Log logger = LogFactory.getLog(FaInventoryRecordSavePlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                // Reads the outer event's entities; an empty batch skips the lookup query.
                DynamicObject[] bills = e.getDataEntities();
                if (bills.length == 0) {
                    return;
                }

                // 查询所有要操作的对象
                Map<Long, DynamicObject> recordMap = getRecordMap(bills);

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();

                    long pkId = bill.getLong("id");

                    DynamicObject existRecord = recordMap.get(pkId);

                    // A null existRecord means the id has no stored fa_inventory_record row; such
                    // records pass this check.
                    if (existRecord != null && "C".equals(existRecord.getString("billstate"))) {

                        this.addMessage(dataEntity, ResManager.loadKDString("已确认的盘点记录不允许导入。", "FaInventoryRecordSavePlugin_0", "fi-fa-opplugin", new Object[0]));
                    }

                    // 校验盘点数量
                    int inventoryquantity = bill.getInt("inventoryquantity");
                    // Zero is accepted; only negative counts are rejected.
                    if (inventoryquantity < 0) {
                        this.addMessage(dataEntity, ResManager.loadKDString("盘点数量小于零不允许导入。", "FaInventoryRecordSavePlugin_1", "fi-fa-opplugin", new Object[0]));
                    }
                }
            }

        });
    }

    /**
     * 事务内赋值
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();

        // A set, so a task shared by several records is locked only once.
        Set<Object> taskIds = new HashSet<>(1);

        for (DynamicObject bill : bills) {
            DynamicObject task = bill.getDynamicObject("inventorytask");
            if (task != null) {
                taskIds.add(task.getPkValue());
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

        // This check comes after locking, so an empty batch still calls lock with an empty set.
        if (bills.length == 0) {
            return;
        }

        String select = "id,assetunit,inventschemeentry";
        // One timestamp is shared by every record filled in below.
        Date now = new Date();

        Map<Long, DynamicObject> recordMap = getRecordMap(bills);

        Set scopeIds = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            // The scope id is reached through the task reference; all scopes are then fetched from
            // fa_inventory_sope in one query and keyed by id.
            scopeIds.add(bill.get("inventorytask.inventsscopeid_id"));
        }

        QFilter[] filters = (new QFilter("id", "in", scopeIds)).toArray();
        DynamicObjectCollection scopes = QueryServiceHelper.query("fa_inventory_sope", select, filters);
        Map<Object, DynamicObject> scopeMap = new HashMap<>();
        for (DynamicObject scope : scopes) {
            scopeMap.put(scope.get("id"), scope);
        }

        for (DynamicObject bill : bills) {

            // 获取当前对象
            long pkId = bill.getLong("id");

            Object scopeId = bill.get("inventorytask.inventsscopeid_id");
            DynamicObject scope = scopeMap.get(scopeId);
            // A record with no task, or whose task's scope is not found, keeps its scheme entry.
            Object inventschemeentry = scope == null ? bill.get("inventschemeentry_id") : scope.get("inventschemeentry");

            // 根据pkId，获取已存在的数据，将存在的字段赋值到当前数据
            DynamicObject oldBill = recordMap.getOrDefault(pkId, bill);
            // These values come from the stored record and replace whatever the incoming bill
            // carried, so a save cannot change the card, number, barcode, name, model, book
            // quantity or unit. A record with no stored row keeps its own values.
            bill.set("realcard", oldBill.get("realcard"));
            bill.set("number", oldBill.get("number"));
            bill.set("barcode", oldBill.get("barcode"));
            bill.set("name", oldBill.get("name"));
            bill.set("model", oldBill.get("model"));
            bill.set("bookquantity", oldBill.get("bookquantity"));
            bill.set("unit", oldBill.get("unit"));
            // 计算差异，补全盘点状态和盘点方案分录
            BigDecimal inventoryquantity = bill.getBigDecimal("inventoryquantity");
            BigDecimal bookQuantity = bill.getBigDecimal("bookquantity");
            // bookquantity was just taken from the stored record; for example, a count of 8
            // against a book quantity of 10 gives a difference of -2.
            bill.set("difference", inventoryquantity.subtract(bookQuantity));
            bill.set("inventorystate", "A");
            bill.set("inventschemeentry_id", inventschemeentry);

            // A "C" record keeps its state; every other value becomes "A".
            if (!"C".equals(bill.getString("billstate"))) {
                // 非已确认状态的改为已保存
                bill.set("billstate", "A");
            }

            // User and time are filled only when the stored record has none, so a later save keeps
            // the first inventory user and time.
            if (oldBill.get("inventoryuser") == null) {
                // 盘点人员为空的补全盘点人员id
                bill.set("inventoryuser_id", ContextUtil.getUserId());
                bill.set("inventorytime", now);
            }
        }

    }

    /**
     * Loads stored fa_inventory_record rows in one query, keyed by id; recordIds holds the bills'
     * own ids, and ids with no stored row are absent from the map.
     */
    private Map<Long, DynamicObject> getRecordMap(DynamicObject[] bills) {

        Set<Object> recordIds = Stream.of(bills)
                .map(v -> v.get("id"))
                .collect(Collectors.toSet());
        String select = "id,realcard,barcode,inventorystate,inventorytask,billstate,inventoryquantity," +
                "number,name,unit,model,bookquantity,inventoryuser,inventoryway";
        QFilter[] filters = (new QFilter("id", "in", recordIds)).toArray();
        DynamicObject[] existRecords = BusinessDataServiceHelper.load("fa_inventory_record", select, filters);
        Map<Long, DynamicObject> recordMap = new HashMap<>(existRecords.length);
        for (DynamicObject existRecord : existRecords) {
            recordMap.put(existRecord.getLong("id"), existRecord);
        }
        return recordMap;
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Releases the locks taken in beginOperationTransaction, using the keys recorded in
        // lockMap.
        if (lockMap != null) {
            Map<String, Boolean> unlockMap = FaInventoryTaskLockUtil.unlock(lockMap);
            logger.info("unlocked result:{}", unlockMap);
        }
    }

}
