/* Stand-in for the platform: BFRow. */
package kd.bos.entity.botp.runtime;

public class BFRow {
}
