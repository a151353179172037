/* Stand-in for the platform: the type of a bill or basedata entity, with its entries and operations. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {
    private String statusField;
    private JSONObject operations = new JSONObject();

    public void setMeta(String statusField, JSONObject operations) {
        this.statusField = statusField;
        this.operations = operations == null ? new JSONObject() : operations;
    }

    /** The field that holds the bill status written by save, submit, audit and unaudit. */
    public String getStatusField() {
        return statusField;
    }

    /** The operations registered on this entity: key -> {kind, plugins, validators}. */
    public JSONObject getOperations() {
        return operations;
    }

    /** Every field of the entity and of its entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            fields.putAll(t.getFields());
        }
        return fields;
    }

    /** The entity itself and each of its entries and sub-entries, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                EntityType entry = (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                all.put(p.getName(), entry);
                collect(entry, all);
            }
        }
    }
}
