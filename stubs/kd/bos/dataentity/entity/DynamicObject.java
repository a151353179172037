/*
 * Stand-in for the platform: a data entity typed by its entity metadata. It reads dotted paths
 * ("org.id", "org.number"), holds basedata values as DynamicObjects (read from the database when
 * first asked for) and entries as DynamicObjectCollections.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;

/**
 * Values live in one map keyed by property name; entries are made empty on first read, and a name
 * that is no property, key, dotted path or basedata _id throws.
 */
public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A basedata value not read yet: the entity and the id. */
    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final String entity;
        final Object id;

        Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object pk;
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.pk = type.getPkColumn() == null ? null : 0L;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return pk;
    }

    public void setPkValue(Object pk) {
        this.pk = pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : pk;
    }

    /** The names of the values this object holds (a query row holds exactly its selected names). */
    public java.util.Set<String> keys() {
        return values.keySet();
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v instanceof Ref) {
                v = resolve(name, (Ref) v);
            }
            return v;
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType(), this);
            values.put(prop.getName(), rows);
            return rows;
        }
        if (prop != null) {
            return values.containsKey(prop.getName()) ? get(prop.getName()) : ((DynamicProperty) prop).getDefaultValue();
        }
        if ("id".equals(name) && type.getPkColumn() != null) {
            return pk;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if ("id".equals(name.substring(dot + 1))) {
                return head;
            }
        }
        // A basedata _id comes from the unloaded Ref when there is one, so nothing is loaded; an
        // unset value gives 0.
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof Ref) {
                return ((Ref) ref).id;
            }
            return ref == null ? 0L : ((DynamicObject) ref).getPkValue();
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    private Object resolve(String name, Ref ref) {
        DynamicObject loaded = ORM.loadReference(ref.entity, ref.id);
        values.put(name, loaded);
        return loaded;
    }

    public void set(String name, Object value) {
        if ("id".equals(name) && type.getPkColumn() != null && type.getProperty("id") == null) {
            setPkValue(value);
            return;
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            prop = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (prop == null) {
            // Types without a key column, such as query rows, take any name.
            if (type.getPkColumn() == null) {
                values.put(name, value);
                return;
            }
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        String key = prop.getName();
        if (prop instanceof BasedataProp) {
            BasedataProp bp = (BasedataProp) prop;
            if (value == null || value instanceof DynamicObject) {
                values.put(key, value);
            } else {
                long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
                // Id 0 stores null, so a zeroed basedata reads back as null and its _id as 0.
                values.put(key, id == 0L ? null : new Ref(bp.getBaseEntityId(), id));
            }
        } else if (prop instanceof MulBasedataProp || prop instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType(), this);
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
            values.put(key, rows);
        } else {
            values.put(key, ((DynamicProperty) prop).convert(value));
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        // A null value reads as zero here, as in getLong and getInt.
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        // The text is read once, so every locale gives the same value.
        String text = getString(name);
        return () -> text;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + pk;
    }
}
