/* Stand-in for the platform: copies a data entity with its entry rows, the key kept or cleared. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** Every stand-in property is stored, so onlyDbProperty copies the same properties either way. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObjectType type, Object dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(type);
        if (!clearPrimaryKeyValue) {
            copy.setPkValue(source.getPkValue());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    rows.add((DynamicObject) clone(row.getDynamicObjectType(), row));
                }
            } else {
                copy.set(p.getName(), source.get(p.getName()));
            }
        }
        return copy;
    }
}
