/*
 * Stand-in for the platform: the cache of loaded entities of one table. The stand-in's cache is a
 * map of table name to the entities kept for it; removeByDt drops the table's entries.
 */
package kd.bos.orm.datamanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataEntityCacheManager {
    private static final Map<String, Map<Object, Object>> CACHE = new ConcurrentHashMap<>();
    private final String table;

    public DataEntityCacheManager(String table) {
        this.table = table.toLowerCase();
    }

    public void removeByDt() {
        CACHE.remove(table);
    }
}
