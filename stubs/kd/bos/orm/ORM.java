/*
 * Stand-in for the platform: the data layer over the stand-in database. It loads entities with
 * their entries and basedata references, saves and deletes them, and runs flat queries; property
 * paths ("org.number", "entryentity.realcard.id") become joins through basedata and entry tables,
 * and QFilters become parameterised SQL conditions.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        return DB.genLongIds(entity, count);
    }

    public DynamicObject newDynamicObject(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    // ---- SQL building -------------------------------------------------------------------

    /** One SELECT under construction: the main table, its joins and its parameters. */
    private static final class Sql {
        final MainEntityType main;
        final StringBuilder from = new StringBuilder();
        final Map<String, String> joins = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Sql(MainEntityType main) {
            this.main = main;
            from.append(main.getAlias()).append(" t0");
        }

        String join(String key, String table, String on) {
            String alias = joins.get(key);
            if (alias == null) {
                alias = "t" + (joins.size() + 1);
                joins.put(key, alias);
                from.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(on.replace("$", alias));
            }
            return alias;
        }
    }

    /** A resolved path: its SQL expression and the property it ends on (null for a key column). */
    private static final class Col {
        final String expr;
        final DynamicProperty prop;

        Col(String expr, DynamicProperty prop) {
            this.expr = expr;
            this.prop = prop;
        }
    }

    private static Col resolve(Sql q, String path) {
        DynamicObjectType cur = q.main;
        String alias = "t0";
        String[] segs = path.trim().split("\\.");
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i].trim();
            boolean last = i == segs.length - 1;
            prefix.append('.').append(seg);
            if ("id".equalsIgnoreCase(seg)) {
                return new Col(alias + "." + cur.getPkColumn(), null);
            }
            IDataEntityProperty prop = cur.getProperty(seg);
            if (prop == null && seg.endsWith("_id") && cur.getProperty(seg.substring(0, seg.length() - 3)) instanceof BasedataProp) {
                return new Col(alias + "." + cur.getProperty(seg.substring(0, seg.length() - 3)).getAlias(), null);
            }
            if (prop == null) {
                throw new IllegalArgumentException("No property " + path + " in " + q.main.getName());
            }
            if (prop instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                alias = q.join(prefix.toString(), item.getAlias(), "$." + item.getParentColumn() + " = " + alias + "." + cur.getPkColumn());
                cur = item;
                if (prop instanceof MulBasedataProp && (last || cur.getProperty(segs[i + 1]) == null)) {
                    prop = cur.getProperty("fbasedataid");
                    if (last) {
                        return new Col(alias + ".fbasedataid", (DynamicProperty) prop);
                    }
                } else if (last) {
                    return new Col(alias + "." + cur.getPkColumn(), null);
                } else {
                    continue;
                }
            }
            DynamicProperty dp = (DynamicProperty) prop;
            if (last || !(prop instanceof BasedataProp)) {
                return new Col(alias + "." + dp.getAlias(), dp);
            }
            if ("id".equalsIgnoreCase(segs[i + 1].trim()) && i + 1 == segs.length - 1) {
                return new Col(alias + "." + dp.getAlias(), dp);
            }
            MainEntityType target = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
            alias = q.join(prefix.toString(), target.getAlias(), "$." + target.getPkColumn() + " = " + alias + "." + dp.getAlias());
            cur = target;
        }
        throw new IllegalArgumentException("Bad path " + path);
    }

    private static Object param(DynamicProperty prop, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || prop == null) {
            return v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v;
        }
        if (prop instanceof BasedataProp) {
            return v instanceof Number ? ((Number) v).longValue() : v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
        }
        return prop.toColumn(v);
    }

    private static List<Object> values(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        return java.util.Collections.singletonList(v);
    }

    private static String condition(Sql q, QFilter f) {
        Col c = resolve(q, f.getProperty());
        String cp = f.getCP();
        Object v = f.getValue();
        String s = null;
        if (f.isValueProperty()) {
            s = c.expr + " " + ("!=".equals(cp) ? "<>" : cp) + " " + resolve(q, v.toString()).expr;
            cp = "";
        }
        switch (cp) {
            case "":
                break;
            case "in":
            case "not in": {
                List<Object> list = values(v);
                if (list.isEmpty()) {
                    s = "in".equals(cp) ? "1 = 0" : "1 = 1";
                    break;
                }
                StringBuilder b = new StringBuilder(c.expr).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < list.size(); i++) {
                    b.append(i == 0 ? "?" : ", ?");
                    q.params.add(param(c.prop, list.get(i)));
                }
                s = b.append(')').toString();
                break;
            }
            case "is null":
                s = c.expr + " IS NULL";
                break;
            case "is not null":
                s = c.expr + " IS NOT NULL";
                break;
            case "like":
            case "not like":
            case "ftlike":
                s = c.expr + ("not like".equals(cp) ? " NOT LIKE ?" : " LIKE ?");
                q.params.add("ftlike".equals(cp) ? "%" + v + "%" : v);
                break;
            default:
                if (v == null) {
                    s = c.expr + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                } else {
                    s = c.expr + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
                    q.params.add(param(c.prop, v));
                }
        }
        for (Object[] nest : f.getNests()) {
            s = "(" + s + " " + nest[0] + " " + condition(q, (QFilter) nest[1]) + ")";
        }
        return "(" + s + ")";
    }

    private static String where(Sql q, QFilter[] filters) {
        StringBuilder w = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    w.append(w.length() == 0 ? " WHERE " : " AND ").append(condition(q, f));
                }
            }
        }
        return w.toString();
    }

    // ---- queries ------------------------------------------------------------------------

    /** The ids of the entities that meet the filters. */
    public static List<Object> queryIds(String entity, QFilter[] filters) {
        Sql q = new Sql(EntityMetadataCache.getDataEntityType(entity));
        String where = where(q, filters);
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : DB.query("SELECT DISTINCT t0." + q.main.getPkColumn() + " AS pk FROM " + q.from + where, q.params.toArray())) {
            ids.add(row.get("pk"));
        }
        return ids;
    }

    /** Flat rows of the selected fields ("a, b.c as x"), one for each matching entry row. */
    public static List<Map<String, Object>> queryRows(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Sql q = new Sql(EntityMetadataCache.getDataEntityType(entity));
        List<String> names = new ArrayList<>();
        List<Col> cols = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String field : fields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+|\\s+");
            Col c = resolve(q, parts[0]);
            names.add(parts.length > 1 ? parts[parts.length - 1] : parts[0]);
            cols.add(c);
            select.append(select.length() == 0 ? "" : ", ").append(c.expr).append(" AS c").append(cols.size());
        }
        String where = where(q, filters);
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(resolve(q, parts[0]).expr).append(parts.length > 1 ? " " + parts[1] : "");
            }
        }
        String sql = "SELECT " + select + " FROM " + q.from + where + order + (top > 0 ? " LIMIT " + top : "");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : DB.query(sql, q.params.toArray())) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                Object v = r.get("c" + (i + 1));
                DynamicProperty p = cols.get(i).prop;
                row.put(names.get(i), p == null || p instanceof BasedataProp ? (v == null ? 0L : v) : p.convert(v));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Query rows as DynamicObjects that hold exactly the selected names. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType();
        rowType.init(entity, null, null, null, null, null);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> r : queryRows(entity, fields, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(rowType);
            r.forEach(row::set);
            result.add(row);
        }
        return result;
    }

    // ---- load -------------------------------------------------------------------------------

    public static DynamicObject[] load(MainEntityType type, Collection<?> ids) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            if (id instanceof DynamicObject) {
                id = ((DynamicObject) id).getPkValue();
            }
            keys.add(id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString()));
        }
        if (keys.isEmpty()) {
            return new DynamicObject[0];
        }
        for (Map<String, Object> row : selectIn(type.getAlias(), type.getPkColumn(), keys, false)) {
            DynamicObject obj = new DynamicObject(type);
            fill(obj, type, row);
            byId.put(obj.getPkValue(), obj);
        }
        loadChildren(type, byId);
        List<DynamicObject> out = new ArrayList<>();
        for (Object key : keys) {
            DynamicObject obj = byId.get(key);
            if (obj != null && !out.contains(obj)) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        List<Object> ids = orderBy == null ? queryIds(entity, filters) : new ArrayList<>();
        if (orderBy != null) {
            for (Map<String, Object> r : queryRows(entity, "id", filters, orderBy, -1)) {
                ids.add(r.get("id"));
            }
        }
        return load(EntityMetadataCache.getDataEntityType(entity), ids);
    }

    /** A basedata value: the saved object, or an object holding only its id when none is saved. */
    public static DynamicObject loadReference(String entity, Object id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] found = load(type, java.util.Collections.singletonList(id));
        if (found.length > 0) {
            return found[0];
        }
        DynamicObject shell = new DynamicObject(type);
        shell.setPkValue(id);
        return shell;
    }

    private static List<Map<String, Object>> selectIn(String table, String column, Collection<Object> keys, boolean ordered) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE ").append(column).append(" IN (");
        int i = 0;
        for (Object ignored : keys) {
            sql.append(i++ == 0 ? "?" : ", ?");
        }
        sql.append(')').append(ordered ? " ORDER BY fseq, " + column : "");
        return DB.query(sql.toString(), keys.toArray());
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, Map<String, Object> row) {
        obj.setPkValue(row.get(type.getPkColumn().toLowerCase()));
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                obj.set(p.getName(), row.get(((DynamicProperty) p).getAlias().toLowerCase()));
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    private static void loadChildren(DynamicObjectType type, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            Map<Object, DynamicObject> children = new LinkedHashMap<>();
            for (DynamicObject parent : parents.values()) {
                parent.getDynamicObjectCollection(p.getName()).clear();
            }
            boolean ordered = !(p instanceof MulBasedataProp);
            for (Map<String, Object> row : selectIn(item.getAlias(), item.getParentColumn(), new ArrayList<>(parents.keySet()), ordered)) {
                DynamicObject parent = parents.get(row.get(item.getParentColumn().toLowerCase()));
                DynamicObject child = new DynamicObject(item);
                fill(child, item, row);
                parent.getDynamicObjectCollection(p.getName()).add(child);
                children.put(child.getPkValue(), child);
            }
            loadChildren(item, children);
        }
    }

    // ---- save and delete ------------------------------------------------------------------

    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            saveRow(obj.getDataEntityType(), obj, null);
        }
    }

    private static void saveRow(DynamicObjectType type, DynamicObject obj, Object parentId) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.setPkValue(DB.genLongIds(type.getAlias(), 1)[0]);
            pk = obj.getPkValue();
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (type.getParentColumn() != null) {
            columns.add(type.getParentColumn());
            params.add(parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            DynamicProperty dp = (DynamicProperty) p;
            columns.add(dp.getAlias());
            params.add(p instanceof BasedataProp ? obj.get(p.getName() + "_id") : dp.toColumn(obj.get(p.getName())));
        }
        boolean exists = !DB.query("SELECT 1 FROM " + type.getAlias() + " WHERE " + type.getPkColumn() + " = ?", new Object[] {pk}).isEmpty();
        StringBuilder sql = new StringBuilder();
        if (exists) {
            sql.append("UPDATE ").append(type.getAlias()).append(" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
            }
            sql.append(" WHERE ").append(type.getPkColumn()).append(" = ?");
        } else {
            sql.append("INSERT INTO ").append(type.getAlias()).append(" (").append(String.join(", ", columns)).append(columns.isEmpty() ? "" : ", ").append(type.getPkColumn()).append(") VALUES (");
            for (int i = 0; i <= columns.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            sql.append(')');
        }
        if (!columns.isEmpty() || !exists) {
            params.add(pk);
            DB.execute(null, sql.toString(), params.toArray());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
            List<Object> kept = new ArrayList<>();
            int seq = 0;
            for (DynamicObject row : rows) {
                seq++;
                if (item.getProperty("seq") != null && row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                saveRow(item, row, pk);
                kept.add(row.getPkValue());
            }
            StringBuilder gone = new StringBuilder("SELECT ").append(item.getPkColumn()).append(" AS pk FROM ").append(item.getAlias()).append(" WHERE ").append(item.getParentColumn()).append(" = ?");
            List<Object> goneParams = new ArrayList<>();
            goneParams.add(pk);
            for (Object k : kept) {
                gone.append(" AND ").append(item.getPkColumn()).append(" <> ?");
                goneParams.add(k);
            }
            List<Object> goneIds = new ArrayList<>();
            for (Map<String, Object> r : DB.query(gone.toString(), goneParams.toArray())) {
                goneIds.add(r.get("pk"));
            }
            deleteRows(item, goneIds);
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    /** Deletes rows of a type by their keys, with their entry rows. */
    public static int deleteRows(DynamicObjectType type, List<Object> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                List<Object> childIds = new ArrayList<>();
                for (Map<String, Object> r : selectIn(item.getAlias(), item.getParentColumn(), ids, false)) {
                    childIds.add(r.get(item.getPkColumn().toLowerCase()));
                }
                deleteRows(item, childIds);
            }
        }
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(type.getAlias()).append(" WHERE ").append(type.getPkColumn()).append(" IN (");
        for (int i = 0; i < ids.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        DB.execute(null, sql.append(')').toString(), ids.toArray());
        return ids.size();
    }
}
