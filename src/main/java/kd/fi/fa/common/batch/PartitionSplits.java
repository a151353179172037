/* Splits long id lists into parts, so that each query's IN list stays within what a database takes. */
package kd.fi.fa.common.batch;

import java.util.ArrayList;
import java.util.List;

public class PartitionSplits {
    private static final int PARTITION_SIZE = 1000;

    public static <T> List<List<T>> partition(List<T> list) {
        List<List<T>> partitions = new ArrayList<>((list.size() + PARTITION_SIZE - 1) / PARTITION_SIZE);
        for (int from = 0; from < list.size(); from += PARTITION_SIZE) {
            partitions.add(new ArrayList<>(list.subList(from, Math.min(from + PARTITION_SIZE, list.size()))));
        }
        return partitions;
    }
}
