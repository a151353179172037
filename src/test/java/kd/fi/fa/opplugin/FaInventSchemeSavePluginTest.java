/*
 * Checks what saving fa_inventory_scheme does to a scheme's state and to its fa_inventory_task
 * rows. It also checks that a saved scheme's task can go on through assign and through
 * generaterecord on fa_inventory_task. Save refuses closed schemes and entries that have neither a
 * task split rule nor a person in charge. It creates a task per split-detail row, or per entry
 * that has no rule, keeps an existing task that is past draft, and numbers new tasks per asset
 * unit. Each test loads its own scheme ids, so the tests share no rows.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaInventSchemeSavePluginTest {
    @Test
    void tasksFollowTheRuleRowsOfSavedSchemes() {
        // Scheme 30910 is the one meant to pass. Its first entry has a person in charge and no
        // rule, and its second entry splits by asset category into detail rows 30911 and 30912.
        // Task 30912 already exists with status B and number KEEP, and task 30919 hangs off scope
        // 0. Scheme 30920 is closed (billstate C). Both entries of scheme 30930 lack a person, and
        // they have no rule and a single-space rule.
        FaTestData.load("{'user': 30091, 'fa_inventory_scheme': ["
                + "{'id': 30910, 'billstate': 'A', 'entryentity': [{'assetunit': 30901, 'chargeperson': 30092, 'taskstatus': 'Z'},"
                + "{'id': 30915, 'assetunit': 30902, 'taskrule': 'assetcat', 'splitdetailentity': [{'id': 30911, 'entrystatus': 'A', 'splitfieldvalue': '{\\'assetcat\\':\\'7,9\\'}'},"
                + "{'id': 30912, 'entrystatus': 'A'}]}]},"
                + "{'id': 30920, 'billstate': 'C'},"
                + "{'id': 30930, 'billstate': 'A', 'entryentity': [{'assetunit': 30901}, {'assetunit': 30902, 'taskrule': ' '}]}],"
                + "'fa_inventory_task': [{'id': 30912, 'inventschemeid': 30910, 'inventsscopeid': 30915, 'status': 'B', 'number': 'KEEP'},"
                + "{'id': 30919, 'inventschemeid': 30910, 'inventsscopeid': 0}]}");
        OperationResult result = FaTestData.run("save", "fa_inventory_scheme", 30910L, 30920L, 30930L);
        assertEquals(Collections.singletonList(30910L), result.getSuccessPkIds());
        // The single-space rule counts as empty, so both entries of scheme 30930 fail and the
        // message appears twice.
        assertEquals("方案已关闭，不能修改。\n任务拆分规则和组织负责人不能同时为空。\n任务拆分规则和组织负责人不能同时为空。\n", FaTestData.messages(result));
        // The saved scheme gets status C while billstate stays A, and the first entry's task
        // status Z is reset to A.
        assertEquals("C:A:A", FaTestData.value("select s.fstatus || ':' || s.fbillstate || ':' || e.ftaskstatus from t_fa_inventory_scheme s"
                + " join t_fa_inventory_sope e on e.fid = s.fid where s.fid = 30910 and e.fseq = 1"));
        // Ordered by detail id: 30911 gets a new task with no person (0), numbered 00001 for asset
        // unit 30902. 30912 keeps its status B and number KEEP. The first entry's task takes the
        // person in charge, 30092, and is numbered 00001 for asset unit 30901. Task 30919 no
        // longer appears, and the loaded user 30091 is creator on each task.
        assertEquals("30902:0:A:30091:FA_INVENTORY_TASK-30902-00001,30902:0:B:30091:KEEP,30901:30092:A:30091:FA_INVENTORY_TASK-30901-00001",
                FaTestData.value("select listagg(fassetunitid || ':' || finventpersonid || ':' || fstatus || ':' || fcreatorid || ':' || fnumber, ',')"
                        + " within group (order by fdetailid) from t_fa_inventory_task where finventschemeid = 30910"));
        // The asset-category list 7,9 in the split value becomes one category row per id on the
        // task split of detail 30911.
        assertEquals("7,9", FaTestData.value("select listagg(c.fbasedataid, ',') within group (order by c.fbasedataid) from t_fa_inventory_tasksplit s"
                + " join t_fa_inventory_tasksplit_cat c on c.fentryid = s.fentryid where s.fdetailid = 30911"));
    }

    @Test
    void entriesOfOneAssetUnitEachGetTheirTasksFilled() {
        // Two entries share asset unit 30904, and each has one split detail.
        FaTestData.load("{'user': 30091, 'fa_inventory_scheme': [{'id': 30960, 'billstate': 'A', 'entryentity': ["
                + "{'assetunit': 30904, 'taskrule': 'assetcat', 'splitdetailentity': [{'id': 30961, 'entrystatus': 'A'}]},"
                + "{'assetunit': 30904, 'taskrule': 'assetcat', 'splitdetailentity': [{'id': 30962, 'entrystatus': 'A'}]}]}]}");
        FaTestData.run("save", "fa_inventory_scheme", 30960L);
        // Both tasks exist, and the number sequence runs across the two entries of the unit:
        // 00001, then 00002.
        assertEquals("30904:30091:FA_INVENTORY_TASK-30904-00001,30904:30091:FA_INVENTORY_TASK-30904-00002", FaTestData.value("select listagg(fassetunitid"
                + " || ':' || fcreatorid || ':' || fnumber, ',') within group (order by fdetailid) from t_fa_inventory_task where finventschemeid = 30960"));
    }

    @Test
    void taskOfSavedSchemeIsDraftSoAssignedTaskGeneratesRecords() {
        // Card 30950 is in the entry's asset unit 30903, is audited (C) and READY, and has a real
        // account date before the entry's finaccountdate.
        FaTestData.load("{'fa_inventory_scheme': [{'id': 30940, 'billstate': 'A', 'entryentity': [{'assetunit': 30903, 'chargeperson': 30092, 'finaccountdate': '2026-11-30'}]}],"
                + "'fa_card_real': [{'id': 30950, 'number': 'ZC-30950', 'assetunit': 30903, 'realaccountdate': '2026-10-01', 'billstatus': 'C', 'bizstatus': 'READY'}]}");
        FaTestData.run("save", "fa_inventory_scheme", 30940L);
        // Assign runs after save, on the task that save created in draft.
        FaTestData.run("assign", "fa_inventory_scheme", 30940L);
        // The scheme has one task, so this single value is its id.
        Object taskId = FaTestData.value("select fdetailid from t_fa_inventory_task where finventschemeid = 30940");
        OperationResult result = FaTestData.run("generaterecord", "fa_inventory_task", taskId);
        assertEquals(Collections.singletonList(taskId), result.getSuccessPkIds());
        // The generated inventory record points at card 30950.
        assertEquals(30950L, FaTestData.value("select frealcardid from t_fa_inventory_record where finventorytaskid = " + taskId));
    }
}
