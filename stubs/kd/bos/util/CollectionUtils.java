/* Stand-in for the platform: CollectionUtils. */
package kd.bos.util;

public class CollectionUtils {
}
