/* Stand-in for the platform: rows grouped by some fields, with aggregates, finished into a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups rows by the lower-cased field values in first-seen order; max compares values as
 * BigDecimal, so only numeric text compares, and count fills a column named count.
 */
public class GroupbyDataSet {
    private final Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
    private final String[] fields;
    private final Map<String, String> aggregates = new LinkedHashMap<>();

    GroupbyDataSet(List<Map<String, Object>> rows, String[] fields) {
        this.fields = fields;
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(row.get(f.toLowerCase()));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
    }

    public GroupbyDataSet max(String field) {
        aggregates.put(field.toLowerCase(), "max");
        return this;
    }

    public GroupbyDataSet count() {
        aggregates.put("count", "count");
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Map<String, Object>>> g : groups.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                row.put(fields[i].toLowerCase(), g.getKey().get(i));
            }
            for (Map.Entry<String, String> a : aggregates.entrySet()) {
                if ("count".equals(a.getValue())) {
                    row.put(a.getKey(), g.getValue().size());
                    continue;
                }
                Object best = null;
                for (Map<String, Object> r : g.getValue()) {
                    Object v = r.get(a.getKey());
                    if (v != null && (best == null || new BigDecimal(v.toString()).compareTo(new BigDecimal(best.toString())) > 0)) {
                        best = v;
                    }
                }
                row.put(a.getKey(), best);
            }
            out.add(row);
        }
        return new DataSet(out);
    }
}
