/* Stand-in for the platform: collection checks used by the code. */
package kd.bos.orm.util;

import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
