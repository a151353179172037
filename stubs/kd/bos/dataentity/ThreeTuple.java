/* Stand-in for the platform: ThreeTuple. */
package kd.bos.dataentity;

public class ThreeTuple {
}
