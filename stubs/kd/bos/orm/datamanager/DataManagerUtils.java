/* Stand-in for the platform: DataManagerUtils. */
package kd.bos.orm.datamanager;

public class DataManagerUtils {
}
