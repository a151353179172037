/* Stand-in for the platform: BFTrackerServiceHelper. */
package kd.bos.servicehelper.botp;

public class BFTrackerServiceHelper {
}
