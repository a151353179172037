/* Stand-in for the platform: DataManagerUtils. */
package kd.bos.orm.datamanager;

public class DataManagerUtils {
    /** The number of rows the ORM writes in one batch. */
    public static int getBatchSize() {
        return 1000;
    }
}
