/*
 * Test support backed by the database that Launcher starts. beforeAll empties every table before
 * each test class; a test then loads its rows with load, runs an operation with run, and checks
 * the outcome with value or messages. Because the tables are emptied only once per class, tests
 * within a class use distinct ids so their rows do not collide.
 */
package kd.fi.fa;

import java.util.Map;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Fills the stand-in database from a data file's JSON and runs operations as the start does. */
public final class FaTestData implements BeforeAllCallback {

    /** Before each test class (registered in META-INF/services), every table is emptied. */
    @Override
    public void beforeAll(ExtensionContext context) {
        Launcher.startDatabase();
        // Covers every table of the PUBLIC schema, so no rows from an earlier test class remain.
        for (Map<String, Object> t : DB.query("SELECT TABLE_NAME AS t FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'", new Object[0])) {
            DB.execute(null, "DELETE FROM " + t.get("t"), new Object[0]);
        }
    }

    public static void load(String json) {
        Launcher.startDatabase();
        // Single quotes become double quotes so the test JSON can be written in Java strings
        // without escapes; an apostrophe inside a value also turns into a double quote.
        Launcher.loadData(json.replace('\'', '"'));
    }

    public static OperationResult run(String operation, String entity, Object... ids) {
        // Runs the operation the same way a form does, with default options, and returns its
        // result instead of throwing.
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    public static Object value(String sql) {
        // Fails when the query returns no row; for single-column queries it gives that one value.
        Map<String, Object> row = DB.query(sql, new Object[0]).get(0);
        return row.values().iterator().next();
    }

    public static String messages(OperationResult result) {
        StringBuilder s = new StringBuilder();
        // Each error ends with a newline, so the expected text in the tests also ends with one.
        result.getAllErrorInfo().forEach(i -> s.append(i.getMessage()).append('\n'));
        return s.toString();
    }
}
