/* Stand-in for the platform: string checks and joining used by the code. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; items != null && i < items.length; i++) {
            s.append(i == 0 ? "" : separator).append(items[i] == null ? "" : items[i]);
        }
        return s.toString();
    }
}
