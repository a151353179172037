/*
 * Runs the audit (confirm) operation of fa_inventory_record over three records. Only the record
 * with billstate A and inventorystate A is confirmed, to billstate C. The other two are refused
 * and keep their stored state.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaInventoryRecordAuditPluginTest {
    @Test
    void confirmsOnlyRecordsCountedAndWaiting() {
        // 1101 is meant to pass; 1102 has inventorystate B, and 1103 is already at billstate C.
        FaTestData.load("{'fa_inventory_record': ["
                + "{'id': 1101, 'number': 'R1', 'billstate': 'A', 'inventorystate': 'A'},"
                + "{'id': 1102, 'number': 'R2', 'billstate': 'A', 'inventorystate': 'B'},"
                + "{'id': 1103, 'number': 'R3', 'billstate': 'C', 'inventorystate': 'A'}]}");
        OperationResult result = FaTestData.run("audit", "fa_inventory_record", 1101L, 1102L, 1103L);
        assertEquals(Collections.singletonList(1101L), result.getSuccessPkIds());
        // There is one error for each refused record.
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals("已盘点并且待确认的任务才可以确认。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("C", FaTestData.value("select fbillstate from t_fa_inventory_record where fid = 1101"));
        // The refused 1102 keeps billstate A.
        assertEquals("A", FaTestData.value("select fbillstate from t_fa_inventory_record where fid = 1102"));
    }
}
