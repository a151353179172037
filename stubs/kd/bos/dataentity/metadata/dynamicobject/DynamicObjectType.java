/*
 * Stand-in for the platform: the type of a data entity (a main entity, an entry row, or a query's
 * flat row), with its properties, its table and the columns of its primary key and parent.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements java.io.Serializable {
    private String name;
    private String displayName;
    private String tableName;
    private String pkColumn = "fid";
    private String parentColumn;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public void init(String name, String displayName, String tableName, String pkColumn, String parentColumn, DynamicObjectType parent) {
        this.name = name;
        this.displayName = displayName == null ? name : displayName;
        this.tableName = tableName;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public ILocaleString getDisplayName() {
        return () -> displayName;
    }

    public String getAlias() {
        return tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
