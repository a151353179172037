/* Stand-in for the platform: CollectionUtils. */
package kd.bos.entity.plugin.support.util;

public class CollectionUtils {
}
