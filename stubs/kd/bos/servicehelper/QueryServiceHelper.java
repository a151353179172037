/* Stand-in for the platform: flat queries of an entity's fields. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return ORM.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return ORM.query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ORM.queryIds(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object id) {
        return exists(entity, new QFilter[] {new QFilter("id", "=", id)});
    }

    /** The ids of the matching entities, in the given order, at most top of them (all when top < 0). */
    public static java.util.List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> row : ORM.queryRows(entity, "id", filters, orderBy, -1)) {
            if (!ids.contains(row.get("id")) && (top < 0 || ids.size() < top)) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    /**
     * The algoKey argument is ignored in this stub, and so is the one in the overload below. On
     * the platform, it names the query to the kd.bos.algo engine that builds the DataSet.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(ORM.queryRows(entity, fields, filters, orderBy, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return new DataSet(ORM.queryRows(entity, fields, filters, orderBy, top));
    }
}
