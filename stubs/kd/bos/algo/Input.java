/* Stand-in for the platform: a source of rows for Algo.createDataSet. */
package kd.bos.algo;

import java.util.List;
import java.util.Map;

public interface Input {
    List<Map<String, Object>> read();
}
