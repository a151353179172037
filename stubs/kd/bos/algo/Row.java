/* Stand-in for the platform: one row of a DataSet, read by field name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * Reads values by lower-cased name; each getter gives null for a missing value, and getBoolean
 * takes "1" or "true" as true.
 */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
