/* Stand-in for the platform: PeriodUtil. */
package kd.fi.bd.util;

public class PeriodUtil {
}
