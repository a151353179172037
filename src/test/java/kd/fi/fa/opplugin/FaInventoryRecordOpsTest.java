/*
 * Covers save, unaudit and the nofound operation for inventory records, on one task chain that is
 * loaded once. Scheme 31010 has scope 31011 pointing at it, and draft task 31021 and task 31022
 * with status B both sit in that scope. Records are built by record with book quantity fixed at
 * 10, so each difference below is the counted quantity minus 10. Refusals are read back through
 * refused as a list of primary keys.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.FaTestData;

class FaInventoryRecordOpsTest {
    @BeforeAll
    static void tasks() {
        // User 30091 is loaded here, and it shows up as inventory user on records saved without
        // one of their own.
        FaTestData.load("{'user': 30091, 'fa_inventory_scheme': [{'id': 31010}], 'fa_inventory_sope': [{'id': 31011, 'inventschemeentry': 31010}],"
                + "'fa_inventory_task': [{'id': 31021, 'billstatus': 'A', 'inventsscopeid': 31011}, {'id': 31022, 'billstatus': 'B', 'inventsscopeid': 31011}],"
                + "'fa_card_real': [{'id': 31031, 'number': 'C1'}]}");
    }

    /**
     * Builds one record's text; more is spliced in after bookquantity, so it is either empty or
     * starts with a comma.
     */
    private static String record(long id, long task, String billState, String state, int count, String more) {
        return String.format("{'id': %d, 'number': 'N%d', 'name': 'R%d', 'inventorytask': %d, 'billstate': '%s', 'inventorystate': '%s',"
                + " 'inventoryquantity': %d, 'bookquantity': 10%s}", id, id, id, task, billState, state, count, more);
    }

    /**
     * Turns the primary keys of the error infos into the list's toString form, such as [31102,
     * 31103], in error order.
     */
    private static String refused(OperationResult result) {
        return result.getAllErrorInfo().stream().map(i -> i.getPkValue()).collect(Collectors.toList()).toString();
    }

    @Test
    void saveFillsDifferenceAndStateFromTheStoredRecord() {
        // 31101 counted 8 and has a real card, and 31102 is already confirmed (billstate C). 31103
        // has a negative count of -1, and 31104 counted 0 and has its own inventory user, 30092.
        FaTestData.load("{'fa_inventory_record': [" + record(31101, 31021, "A", "B", 8, ", 'realcard': 31031") + ","
                + record(31102, 31021, "C", "A", 10, "") + "," + record(31103, 31021, "A", "B", -1, "") + ","
                + record(31104, 31021, "A", "B", 0, ", 'inventoryuser': 30092") + "]}");
        OperationResult result = FaTestData.run("save", "fa_inventory_record", 31101L, 31102L, 31103L, 31104L);
        // The refused records are 31102, which is confirmed, and 31103, which has a negative
        // count.
        assertEquals(Arrays.asList(31101L, 31104L), result.getSuccessPkIds());
        assertEquals("[31102, 31103]", refused(result));
        // 31101: 8 - 10 = -2, inventorystate B becomes A, and the scheme entry 31010 is reached
        // through task 31021 and scope 31011, with user 30091 filled in. 31104: 0 - 10 = -10, its
        // own user 30092 is kept, and realcardid is 0 because none was set.
        assertEquals("31101:-2:A:A:31010:30091:31031,31104:-10:A:A:31010:30092:0", FaTestData.value("select listagg(fid || ':' || cast(fdifference as int)"
                + " || ':' || finventorystate || ':' || fbillstate || ':' || finventschemeentryid || ':' || finventoryuserid || ':' || frealcardid, ',')"
                + " within group (order by fid) from t_fa_inventory_record where fid in (31101, 31104)"));
    }

    @Test
    void saveTakesARecordWithoutTaskAndANewImportedRecord() {
        // 31105 has task 0 but its own scheme entry 31010, and it counted 4.
        FaTestData.load("{'fa_inventory_record': [" + record(31105, 0, "A", "B", 4, ", 'inventschemeentry': 31010") + "]}");
        // A new record that is not yet stored, the way an import would bring it: task 31021,
        // counted 3, book 5.
        DynamicObject imported = BusinessDataServiceHelper.newDynamicObject("fa_inventory_record");
        imported.set("id", 31106L);
        imported.set("inventorytask", 31021L);
        imported.set("inventoryquantity", 3);
        imported.set("bookquantity", 5);
        // Passing the loaded object and the new one, rather than ids, lets save take a record that
        // was never stored.
        OperationResult result = FaTestData.run("save", "fa_inventory_record", BusinessDataServiceHelper.loadSingle(31105L, "fa_inventory_record"), imported);
        assertEquals(Arrays.asList(31105L, 31106L), result.getSuccessPkIds());
        // 31105: 4 - 10 = -6, keeping scheme entry 31010 without a task. 31106: 3 - 5 = -2, with
        // scheme entry 31010 found through task 31021. Both get user 30091.
        assertEquals("31105:-6:31010:30091,31106:-2:31010:30091", FaTestData.value("select listagg(fid || ':' || cast(fdifference as int) || ':'"
                + " || finventschemeentryid || ':' || finventoryuserid, ',') within group (order by fid) from t_fa_inventory_record where fid in (31105, 31106)"));
    }

    @Test
    void unconfirmNeedsAConfirmedRecordWithoutDifferenceOfADraftTask() {
        // 31201 is confirmed, has inventorystate A and sits on draft task 31021. 31202 is not
        // confirmed, 31203 has inventorystate C, and 31204 belongs to task 31022, which has status
        // B.
        FaTestData.load("{'fa_inventory_record': [" + record(31201, 31021, "C", "A", 1, "") + "," + record(31202, 31021, "A", "A", 1, "") + ","
                + record(31203, 31021, "C", "C", 1, "") + "," + record(31204, 31022, "C", "A", 1, "") + "]}");
        OperationResult result = FaTestData.run("unaudit", "fa_inventory_record", 31201L, 31202L, 31203L, 31204L);
        assertEquals(Arrays.asList(31201L), result.getSuccessPkIds());
        assertEquals("[31202, 31203, 31204]", refused(result));
        // Only 31201 goes back to A; the other three keep the A, C and C they were loaded with.
        assertEquals("A,A,C,C", FaTestData.value("select listagg(fbillstate, ',') within group (order by fid) from t_fa_inventory_record where fid between 31201 and 31204"));
    }

    @Test
    void notFoundNeedsAReasonOnEveryRow() {
        // Bill 31310 gives a reason for both records, while bill 31320 leaves R31302's reason
        // empty.
        FaTestData.load("{'fa_inventory_record': [" + record(31301, 31021, "A", "B", 3, "") + "," + record(31302, 31021, "A", "B", 0, "") + "],"
                + "'fa_inventory_nofound': [{'id': 31310, 'entryentity': [{'inventoryrecord': 31301, 'reason': 'lost'}, {'inventoryrecord': 31302, 'reason': 'gone'}]},"
                + "{'id': 31320, 'entryentity': [{'inventoryrecord': 31301, 'reason': 'x'}, {'inventoryrecord': 31302, 'reason': ''}]}]}");
        // With 31320 in the run, the result message names the record whose reason is empty.
        assertEquals("“R31302”未找到，请填写原因。", FaTestData.run("nofound", "fa_inventory_nofound", 31310L, 31320L).getMessage());
        // Run alone, 31310 passes. The stored reasons below are its own lost and gone, not 31320's
        // x, so the refused bill wrote nothing to 31301.
        assertEquals(Arrays.asList(31310L), FaTestData.run("nofound", "fa_inventory_nofound", 31310L).getSuccessPkIds());
        // not found: quantity 0, so the difference is minus the book quantity, whatever was counted before
        assertEquals("31301:A:D:0:-10:30091:lost,31302:A:D:0:-10:30091:gone", FaTestData.value("select listagg(fid || ':' || finventorystate || ':' || finventoryway"
                + " || ':' || cast(finventoryquantity as int) || ':' || cast(fdifference as int) || ':' || finventoryuserid || ':' || freason, ',')"
                + " within group (order by fid) from t_fa_inventory_record where fid in (31301, 31302) and finventorytime is not null"));
    }
}
