/* Stand-in for the platform: builds a DataSet from the rows of its inputs, one after another. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Input[] inputs) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Input in : inputs) {
            rows.addAll(in.read());
        }
        return new DataSet(rows);
    }
}
