/*
 * Stand-in for the platform: the one H2 in-memory database behind every DBRoute. It runs the
 * code's SQL unchanged, creates the tables of the entity metadata and hands out fresh ids.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static Connection connection;

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the tables of an entity and its entries, adding the columns a table lacks. */
    public static void createTables(MainEntityType type) {
        createTable(type);
        for (EntityType t : type.getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof MulBasedataProp) {
                    createTable(((EntryProp) p).getDynamicCollectionItemPropertyType());
                }
            }
            if (t != type) {
                createTable(t);
            }
        }
    }

    private static void createTable(DynamicObjectType t) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getAlias()).append(" (").append(t.getPkColumn()).append(" BIGINT PRIMARY KEY)");
        update(sql.toString());
        if (t.getParentColumn() != null) {
            update("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + t.getParentColumn() + " BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof EntryProp)) {
                DynamicProperty dp = (DynamicProperty) p;
                update("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + dp.getAlias() + " " + dp.getSqlType());
            }
        }
    }

    private static void update(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return new DataSet(query(sql.getSQL(), sql.getParams()));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(query(sql, params));
    }

    /** Runs a query; each row maps its lower-case column labels to their values. */
    public static List<Map<String, Object>> query(String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return rows;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
                v = ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
            }
            ps.setObject(i + 1, v);
        }
    }

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }
}
