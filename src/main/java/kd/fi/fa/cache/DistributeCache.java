package kd.fi.fa.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One region of the distributed cache: string values by key, shared by every caller in the
 * process.
 */
public class DistributeCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return values.get(key);
    }
}
