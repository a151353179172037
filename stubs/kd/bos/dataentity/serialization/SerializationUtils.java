/*
 * Stand-in for the platform: Java serialization to and from Base64 text, and a readable JSON of a
 * data entity (its fields by name, a basedata value as its id, an entry as an array of rows).
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class SerializationUtils {
    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toJsonString(DynamicObject obj) {
        return JSON.toJSONString(toMap(obj), SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteMapNullValue);
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj.getDataEntityType().getPkColumn() != null) {
            map.put("id", obj.getPkValue());
        }
        if (obj.getDataEntityType().getProperties().isEmpty()) {
            for (String key : obj.keys()) {
                map.put(key, obj.get(key));
            }
            return map;
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                obj.getDynamicObjectCollection(name).forEach(row -> ids.add(row.get("fbasedataid_id")));
                map.put(name, ids);
            } else if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                obj.getDynamicObjectCollection(name).forEach(row -> rows.add(toMap(row)));
                map.put(name, rows);
            } else if (p instanceof BasedataProp) {
                map.put(name, obj.get(name + "_id"));
            } else {
                map.put(name, obj.get(name));
            }
        }
        return map;
    }
}
