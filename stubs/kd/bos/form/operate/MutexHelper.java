/* Stand-in for the platform: MutexHelper. */
package kd.bos.form.operate;

public class MutexHelper {
}
