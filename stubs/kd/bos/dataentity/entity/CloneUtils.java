/*
 * Stand-in for the platform: deep copy of a data entity with its entry rows; basedata values are
 * shared by id. clearPk leaves the copy (and its rows) without primary keys, so it saves as new.
 * Every property of the stand-in's types is stored, so onlyDbProperty copies them all.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPk;

    public CloneUtils(boolean onlyDbProperty, boolean clearPk) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPk = clearPk;
    }

    public Object clone(DynamicObjectType type, Object dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(type);
        if (!clearPk) {
            copy.setPkValue(source.getPkValue());
        }
        if (type.getProperties().isEmpty()) {
            for (String key : source.keys()) {
                copy.set(key, source.get(key));
            }
            return copy;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add((DynamicObject) clone(rowType, row));
                }
            } else if (p instanceof BasedataProp) {
                copy.set(name, source.get(name + "_id"));
            } else {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }
}
