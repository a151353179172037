/*
 * Locks inventory tasks, so that a task and its inventory records are worked on by one operation at
 * a time. The result maps each task id to whether its lock was taken (or released).
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.form.operate.MutexHelper;

public class FaInventoryTaskLockUtil {
    private static final String ENTITY = "fa_inventory_task";
    private static final String OPERATION = "inventory";

    public static Map<String, Boolean> lock(Set<Object> taskIds) {
        Map<String, Boolean> lockMap = new HashMap<>(taskIds.size());
        for (Object taskId : taskIds) {
            String key = String.valueOf(taskId);
            lockMap.put(key, MutexHelper.require(ENTITY, OPERATION, key));
        }
        return lockMap;
    }

    /** Releases the locks that were taken; tasks whose lock failed belong to someone else. */
    public static Map<String, Boolean> unlock(Map<String, Boolean> lockMap) {
        Map<String, Boolean> unlockMap = new HashMap<>(lockMap.size());
        for (Map.Entry<String, Boolean> lock : lockMap.entrySet()) {
            if (Boolean.TRUE.equals(lock.getValue())) {
                unlockMap.put(lock.getKey(), MutexHelper.release(ENTITY, OPERATION, lock.getKey()));
            }
        }
        return unlockMap;
    }
}
