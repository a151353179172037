package kd.fi.fa;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Fills the stand-in database from a data file's JSON and runs operations as the start does. */
public final class FaTestData {
    private FaTestData() {
    }

    public static void load(String json) {
        Launcher.startDatabase();
        Launcher.loadData(json.replace('\'', '"'));
    }

    public static OperationResult run(String operation, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    public static Object value(String sql) {
        Map<String, Object> row = DB.query(sql, new Object[0]).get(0);
        return row.values().iterator().next();
    }

    public static String messages(OperationResult result) {
        StringBuilder s = new StringBuilder();
        result.getAllErrorInfo().forEach(i -> s.append(i.getMessage()).append('\n'));
        return s.toString();
    }
}
