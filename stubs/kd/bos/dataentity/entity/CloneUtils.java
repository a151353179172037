/* Stand-in for the platform: CloneUtils. */
package kd.bos.dataentity.entity;

public class CloneUtils {
}
