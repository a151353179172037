/* Stand-in for the platform: StringUtils. */
package kd.bos.fs.util;

public class StringUtils {
}
