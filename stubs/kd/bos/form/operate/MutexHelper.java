/* Stand-in for the platform: the mutual-exclusion lock service, an in-process set of held locks. */
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /** Takes the lock of an entity's data object for an operation; false when it is already held. */
    public static boolean require(String entityKey, String operationKey, String dataObjId) {
        return LOCKS.add(entityKey + "/" + operationKey + "/" + dataObjId);
    }

    /** Releases the lock; false when it was not held. */
    public static boolean release(String entityKey, String operationKey, String dataObjId) {
        return LOCKS.remove(entityKey + "/" + operationKey + "/" + dataObjId);
    }
}
