/*
 * Stand-in for the platform: reads the entity metadata JSON files (resources under metadata/, one
 * per entity) into entity types, and creates each entity's tables in the stand-in database.
 *
 * A file: {"key", "name", "table", "pk": key column (fid), "kind": bill|basedata|table, "status": status field,
 * "fields": {key: type | {type, column, entity, name, table, fields}}, "operations": {key:
 * {kind, plugins, validators}}}. Types: text, integer, long, decimal (optional "scale"), date, boolean, basedata,
 * mulbasedata, entry, subentry; "must": true marks a field that must be filled, "default" gives new objects a value. Columns default to "f" + key ("f" + key + "id" for basedata).
 */
package kd.bos.entity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = read(entity);
            TYPES.put(entity, type);
        }
        return type;
    }

    public static boolean exists(String entity) {
        return EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entity + ".json") != null;
    }

    public static TableDefine loadTableDefine(String appOrEntity, String entity) {
        return new TableDefine(getDataEntityType(entity).getAlias());
    }

    /** The keys of every metadata file on the class path. */
    public static List<String> allEntities() {
        TreeSet<String> keys = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().endsWith(".json")) {
                            keys.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(keys);
    }

    private static MainEntityType read(String entity) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + entity);
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = "basedata".equals(json.getString("kind")) ? new BasedataEntityType() : new MainEntityType();
        type.init(entity, json.getString("name"), json.getString("table"), json.getString("pk") == null ? "fid" : json.getString("pk"), null, null);
        addFields(type, json.getJSONObject("fields"));
        String status = json.getString("status");
        if (status == null) {
            status = type.getProperty("billstatus") != null ? "billstatus" : type.getProperty("status") != null ? "status" : null;
        }
        type.setMeta(status, json.getJSONObject("operations"));
        DB.createTables(type);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String key = f.getKey();
            JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
            String kind = f.getValue() instanceof String ? (String) f.getValue() : spec.getString("type");
            String name = spec.getString("name");
            DynamicProperty prop;
            switch (kind) {
                case "decimal":
                    prop = new DecimalProp();
                    if (spec.containsKey("scale")) {
                        ((DecimalProp) prop).setScale(spec.getIntValue("scale"));
                    }
                    break;
                case "date": prop = new DateProp(); break;
                case "boolean": prop = new BooleanProp(); break;
                case "basedata":
                    prop = new BasedataProp();
                    ((BasedataProp) prop).setBaseEntityId(spec.getString("entity"));
                    break;
                case "mulbasedata":
                case "entry":
                case "subentry": {
                    boolean mul = "mulbasedata".equals(kind);
                    EntryProp entry = mul ? new MulBasedataProp() : new EntryProp();
                    EntityType item = new EntityType();
                    String table = spec.getString("table") != null ? spec.getString("table") : type.getAlias() + "_" + key;
                    String pkColumn = spec.getString("pk") != null ? spec.getString("pk") : mul ? "fpkid" : "subentry".equals(kind) ? "fdetailid" : "fentryid";
                    item.init(key, name, table, pkColumn, type.getPkColumn(), type);
                    if (mul) {
                        ((MulBasedataProp) entry).setBaseEntityId(spec.getString("entity"));
                        JSONObject ref = new JSONObject();
                        ref.put("fbasedataid", new JSONObject().fluentPut("type", "basedata").fluentPut("entity", spec.getString("entity")).fluentPut("column", "fbasedataid"));
                        addFields(item, ref);
                    } else {
                        JSONObject seq = new JSONObject();
                        seq.put("seq", new JSONObject().fluentPut("type", "integer").fluentPut("column", "fseq"));
                        addFields(item, seq);
                        addFields(item, spec.getJSONObject("fields"));
                    }
                    entry.setItemType(item);
                    prop = entry;
                    break;
                }
                default: prop = new DynamicProperty();
            }
            String column = spec.getString("column");
            if (column == null && !(prop instanceof EntryProp)) {
                column = "f" + key + ("basedata".equals(kind) ? "id" : "");
            }
            prop.init(key, name, column, kind);
            prop.setMustInput(spec.getBooleanValue("must"));
            prop.setDefaultValue(spec.get("default"));
            type.getProperties().add(prop);
        }
    }
}
