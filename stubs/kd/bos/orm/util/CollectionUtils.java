/* Stand-in for the platform: CollectionUtils. */
package kd.bos.orm.util;

public class CollectionUtils {
}
