/* Stand-in for the platform: StringUtils. */
package kd.bos.util;

public class StringUtils {
}
