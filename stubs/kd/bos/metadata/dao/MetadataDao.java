/*
 * Stand-in for the platform: the design metadata of an entity, read from the same metadata JSON
 * file as the entity types. An entity's id is its key. A field marked "ext": true in the file is
 * an extension field.
 */
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;

public class MetadataDao {
    /**
     * The category argument is ignored here, so every lookup, whatever its category, only checks
     * for an entity JSON file, whereas the platform's MetaCategory also names other kinds of
     * metadata.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataDao.class.getClassLoader().getResource("metadata/" + number + ".json") == null ? null : number;
    }

    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        JSONObject json;
        try (InputStream in = MetadataDao.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + id);
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        EntityMetadata meta = new EntityMetadata();
        addItems(meta.getItems(), json.getJSONObject("fields"));
        return meta;
    }

    private static void addItems(List<EntityItem> items, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
            boolean ext = spec.getBooleanValue("ext");
            String type = f.getValue() instanceof String ? (String) f.getValue() : spec.getString("type");
            if ("entry".equals(type) || "subentry".equals(type)) {
                EntryEntity entry = new EntryEntity(f.getKey(), ext);
                addItems(entry.getItems(), spec.getJSONObject("fields"));
                items.add(entry);
            } else {
                items.add(new EntityItem(f.getKey(), ext));
            }
        }
    }
}
