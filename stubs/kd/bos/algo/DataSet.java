/* Stand-in for the platform: a plain list of rows, read once, with the few operations the code calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads its list once through itself; groupBy keeps only unread rows, and close ends reading.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public List<Map<String, Object>> rows() {
        return rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(new ArrayList<>(rows.subList(next, rows.size())), fields);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
