/* Stand-in for the platform: collection checks used by the code. */
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
