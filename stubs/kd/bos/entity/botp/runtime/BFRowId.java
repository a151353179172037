/* Stand-in for the platform: a bill in a link row: its entity's table id and the bill id. */
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long tableId;
    private final Long billId;

    public BFRowId(Long tableId, Long billId) {
        this.tableId = tableId;
        this.billId = billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }
}
