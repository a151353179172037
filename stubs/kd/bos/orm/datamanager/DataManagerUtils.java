/* Stand-in for the platform: the number of rows the data layer writes in one batch. */
package kd.bos.orm.datamanager;

public class DataManagerUtils {
    public static int getBatchSize() {
        return Integer.getInteger("fa.batchsize", 10000);
    }
}
