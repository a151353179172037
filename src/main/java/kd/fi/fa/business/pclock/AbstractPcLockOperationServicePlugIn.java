/*
 * Holds in-process locks on the contracts or cards referenced by an operation's bills for as long
 * as the operation runs. Before the transaction, a subclass registers configuration numbers in
 * setPcLockCofig. lock resolves those numbers to "entity#id" keys from the bills and claims them
 * in a static map shared by every instance in the JVM. onReturnOperation releases only what this
 * instance claimed. If any key is already taken, the keys claimed so far are released and the
 * operation fails, naming the taken keys.
 */
package kd.fi.fa.business.pclock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

/**
 * 流程控制锁：操作执行期间锁定单据引用的合同或卡片，操作结束时释放。
 * Subclasses name their lock configurations in setPcLockCofig; each configuration gives the locked
 * entity and the path of the reference on the bill.
 */
public abstract class AbstractPcLockOperationServicePlugIn extends AbstractOperationServicePlugIn {
    /** lock configuration number -> {locked entity, reference path on the bill} */
    private static final Map<String, String[]> LOCK_CONFIGS = new HashMap<>(4);
    /** locked "entity#id" -> id of the thread holding it */
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    static {
        // Both lease configurations lock the contract in the bill's single reference field. The
        // clear-detail configuration locks the real card of each restartentity row.
        LOCK_CONFIGS.put(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG, new String[] {"fa_lease_contract", "leasecontract"});
        LOCK_CONFIGS.put("FA_LEASE_PART_TER_CONFIG_01", new String[] {"fa_lease_contract", "leasecontract"});
        LOCK_CONFIGS.put("FA_CLEARDETAIL_BASE_CONFIG_01", new String[] {"fa_card_real", "restartentity.realcard"});
    }

    /**
     * Cleared before each setPcLockCofig call, so a reused instance does not accumulate numbers
     * from earlier operations.
     */
    protected List<String> pcLockCofigBillNoList = new ArrayList<>(2);
    protected boolean isTaxDepre;
    /**
     * Holds only the keys this instance acquired, so releasing after a conflict never removes
     * another operation's locks.
     */
    private final Set<String> heldLocks = new LinkedHashSet<>();

    /**
     * 设置本操作使用的锁配置编号（加入 pcLockCofigBillNoList）。
     */
    protected abstract void setPcLockCofig();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // Computed for subclasses before they register their configurations; nothing in this class
        // reads it.
        isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(bills);
        pcLockCofigBillNoList.clear();
        setPcLockCofig();
        // Must follow setPcLockCofig, since lock reads the numbers that call registers.
        lock(bills);
    }

    /**
     * 操作结束（成功或失败）时释放锁
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        release();
    }

    private void lock(DynamicObject[] bills) {
        Set<String> keys = new LinkedHashSet<>();
        for (String configNo : pcLockCofigBillNoList) {
            String[] config = LOCK_CONFIGS.get(configNo);
            // Unknown configuration numbers are skipped silently, and they lock nothing.
            if (config == null) {
                continue;
            }
            for (DynamicObject bill : bills) {
                for (Object id : refIds(bill, config[1])) {
                    // Produces keys such as "fa_lease_contract#1001". The set merges duplicates,
                    // so two bills on one contract claim a single key.
                    keys.add(config[0] + "#" + id);
                }
            }
        }
        long owner = Thread.currentThread().getId();
        List<String> locked = new ArrayList<>();
        for (String key : keys) {
            // putIfAbsent claims atomically and returns the existing holder on conflict. The
            // holder's thread id is not compared, so a key held by any other instance counts as
            // taken, even on the same thread.
            if (LOCKS.putIfAbsent(key, owner) != null) {
                locked.add(key);
            } else {
                heldLocks.add(key);
            }
        }
        // Claiming is all or nothing: on any conflict, this instance's claims are undone before
        // the exception.
        if (!locked.isEmpty()) {
            release();
            throw new KDBizException(String.format(ResManager.loadKDString("数据正在被其他操作处理，请稍后再试：%s", "AbstractPcLockOperationServicePlugIn_0",
                "fi-fa-business", new Object[0]), String.join(",", locked)));
        }
    }

    /**
     * Clearing heldLocks makes a second call a no-op, as when a failed lock is followed by
     * onReturnOperation.
     */
    private void release() {
        for (String key : heldLocks) {
            LOCKS.remove(key);
        }
        heldLocks.clear();
    }

    private static List<Object> refIds(DynamicObject bill, String path) {
        List<Object> ids = new ArrayList<>();
        // A one-part path is a reference field on the bill; a two-part path is an entry
        // collection, then a reference field on each row. Rows with a null reference add no id.
        String[] parts = path.split("\\.");
        if (parts.length == 1) {
            DynamicObject ref = bill.getDynamicObject(parts[0]);
            if (ref != null) {
                ids.add(ref.getPkValue());
            }
            return ids;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(parts[0]);
        for (DynamicObject row : rows) {
            DynamicObject ref = row.getDynamicObject(parts[1]);
            if (ref != null) {
                ids.add(ref.getPkValue());
            }
        }
        return ids;
    }
}
