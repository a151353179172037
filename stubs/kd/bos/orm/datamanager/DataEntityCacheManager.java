/*
 * Stand-in for the platform: the cache of loaded entities of one table. The stand-in keeps no
 * entity cache (every load, the "from cache" ones too, reads the database), so dropping a table's
 * cached entities has nothing to remove.
 */
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    public DataEntityCacheManager(String table) {
    }

    public void removeByDt() {
    }
}
