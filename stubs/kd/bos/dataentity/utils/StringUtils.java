/* Stand-in for the platform: StringUtils. */
package kd.bos.dataentity.utils;

public class StringUtils {
}
