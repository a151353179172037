/* Stand-in for the platform: DataEntityCacheManager. */
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
}
