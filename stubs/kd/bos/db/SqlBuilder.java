/* Stand-in for the platform: SQL text with its parameters, built piece by piece. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "column IN (?, ...)" for the values; no values give a condition that is never met. */
    public SqlBuilder appendIn(String column, Object[] values) {
        if (values.length == 0) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        return appendIn(column, values.toArray());
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
