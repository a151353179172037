package kd.fi.fa.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * Hands out the distributed cache region of a module; the same module always gets the same region.
 */
public class CacheHelper {
    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, k -> new DistributeCache());
    }
}
