/*
 * Stand-in for the platform: the network lock service, kept as an in-process set of locks, one
 * per entity, operation and data id.
 */
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /** Takes the lock; false when another holder has it already (counterpart of release). */
    public static boolean require(String entity, String operation, String id) {
        return LOCKS.add(entity + "|" + operation + "|" + id);
    }

    public static boolean release(String entity, String operation, String id) {
        return LOCKS.remove(entity + "|" + operation + "|" + id);
    }
}
