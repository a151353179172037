/* Stand-in for the platform: ExceptionUtils. */
package kd.bos.util;

public class ExceptionUtils {
}
