/* Stand-in for the platform: DispatchServiceHelper. */
package kd.bos.servicehelper;

public class DispatchServiceHelper {
}
