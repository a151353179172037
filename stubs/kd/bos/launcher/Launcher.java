/*
 * Stand-in for the platform host: the start. It creates the database, loads a JSON data file
 * through the save path, runs one operation on the given ids (or one period-close check) and
 * prints the result and then every non-empty table.
 *
 *   Launcher <entity> <operation> <id>... --data file.json
 *   Launcher check <class> --org <id> --period <id> [--subapp <id>] --data file.json
 *
 * The data file maps entity keys to rows; a basedata value is an id, an entry is an array of rows,
 * a mulbasedata value an array of ids. Its "user" and "org" set the current user and organisation.
 */
package kd.bos.launcher;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Launcher {
    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>();
        String data = null;
        String org = null;
        String period = null;
        String subApp = "fa";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data": data = args[++i]; break;
                case "--org": org = args[++i]; break;
                case "--period": period = args[++i]; break;
                case "--subapp": subApp = args[++i]; break;
                default: rest.add(args[i]);
            }
        }
        if (rest.size() < 2) {
            System.err.println("usage: <entity> <operation> <id>... --data file.json | check <class> --org <id> --period <id> --data file.json");
            System.exit(2);
        }
        startDatabase();
        if (data != null) {
            loadData(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
        }
        if ("check".equals(rest.get(0))) {
            IClosePeriodCheckPlugin check = (IClosePeriodCheckPlugin) Class.forName(rest.get(1)).getDeclaredConstructor().newInstance();
            try {
                System.out.println(check.execute(new CheckContext(Long.valueOf(org), Long.valueOf(period), subApp)));
            } catch (Throwable t) {
                t.printStackTrace();
                System.out.println("== CheckResult\nfailed: " + t);
            }
        } else {
            Object[] ids = rest.subList(2, rest.size()).stream().map(Long::valueOf).toArray();
            OperationResult result = OperationServiceHelper.executeOperate(rest.get(1), rest.get(0), ids, OperateOption.create());
            System.out.println("== OperationResult");
            System.out.println(result);
        }
        printTables();
    }

    /** Creates the tables of every entity in the metadata. */
    public static void startDatabase() {
        for (String entity : EntityMetadataCache.allEntities()) {
            EntityMetadataCache.getDataEntityType(entity);
        }
    }

    /** Saves the rows of a data file: {entity: [row, ...], "user": id, "org": id}. */
    public static void loadData(String json) {
        JSONObject file = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : file.entrySet()) {
            if ("user".equals(e.getKey()) || "org".equals(e.getKey())) {
                System.setProperty("fa." + e.getKey(), e.getValue().toString());
                continue;
            }
            List<DynamicObject> objs = new ArrayList<>();
            for (Object row : (JSONArray) e.getValue()) {
                DynamicObject obj = EntityMetadataCache.getDataEntityType(e.getKey()).createInstance();
                fill(obj, (JSONObject) row);
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> f : row.entrySet()) {
            IDataEntityProperty prop = obj.getDataEntityType().getProperty(f.getKey());
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
                for (Object item : (JSONArray) f.getValue()) {
                    DynamicObject child = rows.addNew();
                    if (prop instanceof MulBasedataProp) {
                        child.set("fbasedataid", item);
                    } else {
                        fill(child, (JSONObject) item);
                    }
                }
            } else {
                Object v = f.getValue();
                obj.set(f.getKey(), v instanceof BigDecimal || v instanceof Double ? new BigDecimal(v.toString()) : v);
            }
        }
    }

    /** Prints every table that holds rows. */
    public static void printTables() {
        for (Map<String, Object> t : DB.query("SELECT TABLE_NAME AS t FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME", new Object[0])) {
            List<Map<String, Object>> rows = DB.query("SELECT * FROM " + t.get("t"), new Object[0]);
            if (rows.isEmpty()) {
                continue;
            }
            System.out.println("== " + t.get("t").toString().toLowerCase());
            for (Map<String, Object> r : rows) {
                System.out.println("  " + r);
            }
        }
    }
}
