/*
 * Stand-in for the platform: values cached for the current request, made on first request. A
 * request is one outermost operation: OperationServiceHelper clears the cache when one starts.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> values = VALUES.get();
        if (!values.containsKey(key)) {
            values.put(key, supplier.get());
        }
        return (T) values.get(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
