/* Stand-in for the platform: message texts; the stand-in returns the text the code gives. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
