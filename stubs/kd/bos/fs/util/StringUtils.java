/* Stand-in for the platform: string checks used by the code. */
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
