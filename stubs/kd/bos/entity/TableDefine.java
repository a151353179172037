/* Stand-in for the platform: the definition of an entity's table, with a stable table id. */
package kd.bos.entity;

public class TableDefine {
    private final String tableName;

    public TableDefine(String tableName) {
        this.tableName = tableName;
    }

    public Long getTableId() {
        return (long) Math.abs(tableName.toLowerCase().hashCode());
    }
}
