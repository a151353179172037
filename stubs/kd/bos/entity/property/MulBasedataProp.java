/*
 * Stand-in for the platform: several basedata references, held as a collection of rows whose
 * "fbasedataid" is the referenced object; stored in a table of (fpkid, fid, fbasedataid).
 */
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
