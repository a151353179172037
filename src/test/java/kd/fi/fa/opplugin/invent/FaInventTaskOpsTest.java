/*
 * Runs the inventory operations on schemes and tasks and checks the statuses, records and entrust
 * rows they write. A scheme's split details and the inventory tasks are rows of the same
 * t_fa_inventory_task table, keyed by fdetailid, so assigning a scheme moves the statuses of its
 * tasks. Tasks go from status A to B on assign and back on unassign. generaterecord fills a B task
 * with one record per card in scope and moves it to C, and deleterecord reverses this. submit
 * totals the records, but only when every record has been counted and no lock is held on the task.
 * The helpers build task and record rows and read the results back as comma-joined strings.
 */
package kd.fi.fa.opplugin.invent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaInventoryTaskLockUtil;

class FaInventTaskOpsTest {
    @BeforeAll
    static void schemes() {
        // Scheme 30010 is in billstate A and 30020 in C. Scope 30011 belongs to 30010 and has
        // 2026-11-30 as its account-date limit; cards accounted after that date stay out of scope.
        FaTestData.load("{'fa_inventory_scheme': [{'id': 30010, 'billstate': 'A'}, {'id': 30020, 'billstate': 'C'}],"
                + "'fa_inventory_sope': [{'id': 30011, 'inventschemeentry': 30010, 'finaccountdate': '2026-11-30'}]}");
    }

    /**
     * closed chooses scheme 30020 (billstate C) instead of 30010. more is appended just before the
     * closing brace, so it must begin with a comma.
     */
    private static String task(long id, String billStatus, String status, boolean closed, String more) {
        return String.format("{'id': %d, 'number': 'RW%d', 'billstatus': '%s', 'status': '%s', 'inventschemeid': %d,"
                + " 'inventsscopeid': 30011, 'assetunit': 30001%s}", id, id, billStatus, status, closed ? 30020 : 30010, more);
    }

    private static String record(long id, long task, String billState, String state, int difference) {
        return String.format("{'id': %d, 'inventorytask': %d, 'billstate': '%s', 'inventorystate': '%s', 'difference': %d}",
                id, task, billState, state, difference);
    }

    /**
     * Lists the primary key of every error, so a bill refused by two checks appears twice.
     */
    private static String refused(OperationResult result) {
        return result.getAllErrorInfo().stream().map(i -> i.getPkValue()).collect(Collectors.toList()).toString();
    }

    /**
     * The order by fdetailid gives a fixed order for the status strings the tests compare.
     */
    private static String tasks(String expr, String where) {
        return FaTestData.value("select listagg(" + expr + ", ',') within group (order by fdetailid) from t_fa_inventory_task where " + where).toString();
    }

    private static String records(String expr, String where) {
        return FaTestData.value("select listagg(" + expr + ", ',') within group (order by fid) from t_fa_inventory_record where " + where).toString();
    }

    @Test
    void schemeAssignMovesOpenTasksToAssigned() {
        // 30100 is in billstate A and has one split detail in status A and one in C. 30200 is in
        // billstate C. 30300's only detail is already in B.
        FaTestData.load("{'fa_inventory_scheme': ["
                + "{'id': 30100, 'billstate': 'A', 'entryentity': [{'splitdetailentity': [{'id': 30101, 'entrystatus': 'A'}, {'id': 30102, 'entrystatus': 'C'}]}]},"
                + "{'id': 30200, 'billstate': 'C', 'entryentity': [{'splitdetailentity': [{'id': 30201, 'entrystatus': 'A'}]}]},"
                + "{'id': 30300, 'billstate': 'A', 'entryentity': [{'splitdetailentity': [{'id': 30301, 'entrystatus': 'B'}]}]}]}");
        OperationResult result = FaTestData.run("assign", "fa_inventory_scheme", 30100L, 30200L, 30300L);
        assertEquals(Collections.singletonList(30100L), result.getSuccessPkIds());
        assertEquals("[30200, 30300]", refused(result));
        // Only 30101 moves from A to B. The C detail of the same scheme and the detail of the
        // refused scheme 30200 keep their status.
        assertEquals("B,C,A", tasks("fstatus", "fdetailid in (30101, 30102, 30201)"));
    }

    @Test
    void assignAndUnassignNeedDraftOpenTasksInTheRightStatus() {
        // 30401 is a draft task in A. 30402 is already in B. 30403 is in billstate B and uses the
        // closed scheme.
        FaTestData.load("{'fa_inventory_task': [" + task(30401, "A", "A", false, "") + "," + task(30402, "A", "B", false, "") + ","
                + task(30403, "B", "A", true, "") + "]}");
        OperationResult assign = FaTestData.run("assign", "fa_inventory_task", 30401L, 30402L, 30403L);
        assertEquals(Collections.singletonList(30401L), assign.getSuccessPkIds());
        // 30403 fails two checks, so it is listed twice.
        assertEquals("[30402, 30403, 30403]", refused(assign));
        // 30401 is in B after the assign, so unassign accepts it along with 30402 and returns both
        // to A.
        OperationResult unassign = FaTestData.run("unassign", "fa_inventory_task", 30401L, 30402L, 30403L);
        assertEquals(Arrays.asList(30401L, 30402L), unassign.getSuccessPkIds());
        assertEquals("A,A", tasks("fstatus", "fdetailid in (30401, 30402)"));
    }

    @Test
    void generatesRecordsForCardsInScopeOnce() {
        // The split value is a JSON string inside the row, with escaped quotes, that limits the
        // task to category 30501.
        String byCat = ", 'splitfieldvalue': '{\\'assetcat\\':\\'30501\\'}'";
        StringBuilder cards = new StringBuilder();
        // Each variant repeats a base key, and the later value is the one used. Index 1 is in
        // child category 30502 on the scope date and counts. Indexes 2 to 7 leave scope in turn:
        // another category, a date after 2026-11-30, billstatus A, a deleted bizstatus, isbak, and
        // another asset unit.
        String[] variants = {"", ", 'assetcat': 30502, 'realaccountdate': '2026-11-30'", ", 'assetcat': 30503", ", 'realaccountdate': '2026-12-01'",
            ", 'billstatus': 'A'", ", 'bizstatus': '" + BizStatusEnum.DELETE + "'", ", 'isbak': true", ", 'assetunit': 30002"};
        for (int i = 0; i < variants.length; i++) {
            // Cards get ids 30511 + i and names A0..A7. The comma prefix is left off for the first
            // card, which keeps the array valid.
            cards.append(String.format("%s{'id': %d, 'assetunit': 30001, 'assetcat': 30501, 'realaccountdate': '2026-10-01', 'billstatus': 'C',"
                    + " 'assetamount': 2, 'assetname': 'A%d'%s}", i == 0 ? "" : ",", 30511 + i, i, variants[i]));
        }
        // Task 30523 already has a record for card 30511. Task 30522 is split by a person that no
        // card has.
        FaTestData.load("{'fa_assetcategory': [{'id': 30501}, {'id': 30502, 'parent': 30501}, {'id': 30503}], 'fa_card_real': [" + cards + "],"
                + "'fa_inventory_task': [" + task(30521, "A", "B", false, byCat) + ","
                + task(30522, "A", "B", false, ", 'splitfieldvalue': '{\\'headuseperson\\':\\'30599\\'}'") + ","
                + task(30523, "A", "B", false, byCat) + "], 'fa_inventory_record': [{'id': 30531, 'inventorytask': 30523, 'realcard': 30511}]}");
        OperationResult result = FaTestData.run("generaterecord", "fa_inventory_task", 30521L, 30522L, 30523L);
        assertEquals(Arrays.asList(30521L, 30523L), result.getSuccessPkIds());
        assertEquals("RW30522：盘点任务生成盘点记录失败，依据任务拆分规则未找到符合条件的资产，不能生成盘点记录。\n", FaTestData.messages(result));
        // Each record carries the card's name, its book quantity 2, state B, the scope's scheme
        // entry 30010 and the task id.
        assertEquals("30511:A0:2:B:30010:30521,30512:A1:2:B:30010:30521", records("frealcardid || ':' || fname || ':' || cast(fbookquantity as int)"
                + " || ':' || finventorystate || ':' || finventschemeentryid || ':' || fdetailid", "finventorytaskid = 30521"));
        // 30511 is not duplicated, so generation adds only 30512 beside the existing record.
        assertEquals("30511,30512", records("frealcardid", "finventorytaskid = 30523"));
        // 30521 and 30523 move to C. 30522, which produced no record, stays in B.
        assertEquals("C,B,C", tasks("fstatus", "fdetailid between 30521 and 30523"));
    }

    @Test
    void deletesRecordsAndEntrustsOfGeneratedTasks() {
        // 30601 and 30602 are in status C. 30602's only record is in billstate C. 30603 is in B
        // and has no records. Each C task has one entrust row.
        FaTestData.load("{'fa_inventory_task': [" + task(30601, "A", "C", false, "") + "," + task(30602, "A", "C", false, "") + ","
                + task(30603, "A", "B", false, "") + "], 'fa_inventory_record': [" + record(30611, 30601, "A", "B", 0) + ","
                + record(30612, 30601, "A", "A", 0) + "," + record(30613, 30602, "C", "A", 0) + "],"
                + "'fa_inventory_entrust': [{'id': 30615, 'inventorytask': 30601}, {'id': 30616, 'inventorytask': 30602}]}");
        OperationResult result = FaTestData.run("deleterecord", "fa_inventory_task", 30601L, 30602L, 30603L);
        assertEquals(Collections.singletonList(30601L), result.getSuccessPkIds());
        assertEquals("[30602, 30603]", refused(result));
        // All of 30601's records and its entrust row are deleted, and 30602 keeps its own.
        assertEquals("30613", records("fid", "finventorytaskid in (30601, 30602)"));
        assertEquals("30616", FaTestData.value("select listagg(fid, ',') from t_fa_inventory_entrust where finventorytaskid in (30601, 30602)"));
        assertEquals("B", tasks("fstatus", "fdetailid = 30601"));
    }

    @Test
    void submitCountsRecordsAndConfirmsTheSavedOnes() {
        // Task 30701's records have differences 2, -1 and 0, and all are in state A. Task 30702's
        // record is in state B.
        FaTestData.load("{'fa_inventory_task': [" + task(30701, "A", "C", false, "") + "," + task(30702, "A", "C", false, "") + "],"
                + "'fa_inventory_record': [" + record(30711, 30701, "A", "A", 2) + "," + record(30712, 30701, "C", "A", -1) + ","
                + record(30713, 30701, "A", "A", 0) + "," + record(30714, 30702, "A", "B", 0) + "]}");
        OperationResult result = FaTestData.run("submit", "fa_inventory_task", 30701L, 30702L);
        assertEquals(Collections.singletonList(30701L), result.getSuccessPkIds());
        assertEquals("盘点任务“RW30702”的盘点进度为100%才可提交。\n", FaTestData.messages(result));
        // All 3 records of 30701 are counted, with one positive difference (profit) and one
        // negative (loss), and the task's billstatus becomes B.
        assertEquals("B:3:1:1", tasks("fbillstatus || ':' || faccountsum || ':' || fprofitsum || ':' || flosssum", "fdetailid = 30701"));
        // 30711 and 30713 move from A to C, 30712 was already C, and 30714 of the refused task
        // stays A.
        assertEquals("C,C,C,A", records("fbillstate", "fid between 30711 and 30714"));
    }

    @Test
    void submitWaitsWhileAnotherOperationHoldsTheTask() {
        FaTestData.load("{'fa_inventory_task': [" + task(30801, "A", "C", false, "") + "], 'fa_inventory_record': [" + record(30811, 30801, "A", "A", 1) + "]}");
        // The lock is taken outside the operation to simulate another user holding task 30801.
        Map<String, Boolean> held = FaInventoryTaskLockUtil.lock(Collections.singleton(30801L));
        assertTrue(FaTestData.run("submit", "fa_inventory_task", 30801L).getMessage().contains("多人正在同时操作"));
        // While the lock is held, submit writes nothing: the task stays A with a count of 0 and
        // its record stays A.
        assertEquals("A:0", tasks("fbillstatus || ':' || faccountsum", "fdetailid = 30801"));
        assertEquals("A", records("fbillstate", "fid = 30811"));
        FaInventoryTaskLockUtil.unlock(held);
    }
}
