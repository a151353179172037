/* Stand-in for the platform: the state of a data entity (whether it was read from the database). */
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
