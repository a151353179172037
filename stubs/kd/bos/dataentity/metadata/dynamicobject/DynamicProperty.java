/*
 * Stand-in for the platform: a plain field of an entity type, read from the entity metadata JSON.
 * Its kind (text, integer, long, decimal, date, boolean) fixes the column type and the Java value.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private String name;
    private String displayName;
    private String alias;
    private String kind;
    private Object defaultValue;
    private boolean mustInput;

    public void init(String name, String displayName, String alias, String kind) {
        this.name = name;
        this.displayName = displayName == null ? name : displayName;
        this.alias = alias;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ILocaleString getDisplayName() {
        return () -> displayName;
    }

    /** The column this property is stored in; null for entries. */
    public String getAlias() {
        return alias;
    }

    /** Whether the field must be filled ("must": true in the metadata). */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getSqlType() {
        switch (kind) {
            case "integer": return "INT DEFAULT 0";
            case "long": case "basedata": return "BIGINT DEFAULT 0";
            case "decimal": return "DECIMAL(28,10) DEFAULT 0";
            case "date": return "TIMESTAMP";
            case "boolean": return "CHAR(1) DEFAULT '0'";
            default: return "VARCHAR(2000) DEFAULT ''";
        }
    }

    /** A default from the metadata ("default"), given to new objects instead of the kind's. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (kind) {
            case "integer": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "text": return "";
            default: return null;
        }
    }

    /** Turns a value given by the code, a data file or a column into this property's Java type. */
    public Object convert(Object v) {
        if (v == null) {
            return getDefaultValue();
        }
        switch (kind) {
            case "integer": return v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(v.toString().trim());
            case "long": return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
            case "decimal": return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                String s = v.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "date":
                if (v instanceof Date) {
                    return new Date(((Date) v).getTime());
                }
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                String d = v.toString().trim();
                return d.isEmpty() ? null : new Date(Timestamp.valueOf(d.length() == 10 ? d + " 00:00:00" : d).getTime());
            case "text": return v.toString();
            default: return v;
        }
    }

    /** The value as it is written to the column. */
    public Object toColumn(Object v) {
        if ("boolean".equals(kind)) {
            return Boolean.TRUE.equals(convert(v)) ? "1" : "0";
        }
        if ("date".equals(kind)) {
            Object d = convert(v);
            return d == null ? null : new Timestamp(((Date) d).getTime());
        }
        return convert(v);
    }
}
