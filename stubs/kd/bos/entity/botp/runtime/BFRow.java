/* Stand-in for the platform: one link between an upstream (source) bill and a downstream bill. */
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId sId;

    public BFRow(BFRowId sId) {
        this.sId = sId;
    }

    /** The upstream bill of the link. */
    public BFRowId getSId() {
        return sId;
    }
}
