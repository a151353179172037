/* Stand-in for the platform: rows of an entity query, as an Algo input. */
package kd.bos.algo.input;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Input;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {
    private final String entity;
    private final String fields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entity, String fields, QFilter[] filters) {
        this.entity = entity;
        this.fields = fields;
        this.filters = filters;
    }

    @Override
    public List<Map<String, Object>> read() {
        return ORM.queryRows(entity, fields, filters, null, -1);
    }
}
