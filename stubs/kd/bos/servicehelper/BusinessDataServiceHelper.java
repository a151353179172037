/* Stand-in for the platform: loads whole entities (the cache variants read the database too). */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * selectProperties is ignored in this stub, so every property of the entity is loaded. The
     * platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return ORM.load(entity, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.load(entity, filters, orderBy);
    }

    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        return ORM.load(type, Arrays.asList(ids));
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        DynamicObject[] found = ORM.load(EntityMetadataCache.getDataEntityType(entity), Arrays.asList(id));
        if (found.length == 0) {
            throw new kd.bos.exception.KDBizException("数据不存在: " + entity + " " + id);
        }
        return found[0];
    }

    public static DynamicObject loadSingle(Object id, String entity, String selectProperties) {
        return loadSingle(id, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = ORM.load(entity, filters, null);
        return found.length == 0 ? null : found[0];
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : ORM.load(EntityMetadataCache.getDataEntityType(entity), Arrays.asList(ids))) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : ORM.load(entity, filters, null)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        DynamicObject[] found = ORM.load(EntityMetadataCache.getDataEntityType(entity), Arrays.asList(id));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity, String selectProperties) {
        return loadSingleFromCache(id, entity);
    }

    public static DynamicObject loadSingleFromCache(Object id, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return loadSingleFromCache(id, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).createInstance();
    }
}
