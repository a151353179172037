/* Stand-in for the platform: a database route; every route reaches the one stand-in database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute();

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
