/*
 * Runs the audit operation on change bills built over ChangeBillTestData and checks everything it
 * writes: the new card values, the opening original value, the real card's status, the inventory
 * record name, a card dynamic row and a message on the fa_bill_mq queue. bill builds a bill with
 * billstatus 'B' for cards 77001/77011. card reads one column of financial card 77011 back from
 * its table.
 */
package kd.fi.fa.opplugin.changebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MessageQueue;
import kd.fi.fa.FaTestData;

class FaChangeBillAuditOpTest {
    /**
     * Each bill has one realentry and one fieldentry with business date 2026-02-01 and
     * isadjustdepre1 true; the caller picks the change date, the field and the before and after
     * values.
     */
    private static String bill(int id, String date, String field, String before, String after) {
        return "{'id': " + id + ", 'billstatus': 'B', 'org': 771, 'changetype': 7702, 'changedate': '" + date + "', 'realentry': [{'realcard': 77001}],"
                + " 'fieldentry': [{'field': '" + field + "', 'beforevalue': '" + before + "', 'aftervalue': '" + after + "', 'realcard1': 77001, 'fincard1': 77011, 'depreuse1': 771, 'isadjustdepre1': true, 'bizdate1': '2026-02-01'}]}";
    }

    private static BigDecimal card(String column) {
        return (BigDecimal) FaTestData.value("select " + column + " from t_fa_card_fin where fid = 77011");
    }

    @Test
    void auditWritesAfterValuesOpeningValueAndInventoryRecord() {
        // The replace hits only the final "}]}", which closes fieldentry and the bill, and appends
        // a second entry that sets assetname to 'y'. 77302 is dated in March, outside P2. 77303
        // names a field that has no change-item row.
        ChangeBillTestData.load("{'fa_change_type': [{'id': 7702, 'changetypeentry': [{'changeitem': 7711}]}], 'fa_inventory_record': [{'id': 77181, 'realcard': 77001, 'name': 'x', 'billstate': 'A'}], 'fa_change_dept': ["
                + bill(77301, "2026-02-10", "fa_card_fin.originalval", "1000", "1200").replace("}]}", "}, {'field': 'fa_card_real.assetname', 'aftervalue': 'y', 'realcard1': 77001, 'fincard1': 77011}]}") + ","
                + bill(77302, "2026-03-05", "fa_card_fin.originalval", "1000", "1300") + "," + bill(77303, "2026-02-10", "fa_card_real.usestatus", "0", "5") + "]}");
        // Card 77001 is put in status CHG before the audit, so the test can see the audit set it
        // back to READY.
        DB.execute(null, "update t_fa_card_real set fbizstatus = 'CHG' where fid = 77001", new Object[0]);
        OperationResult result = FaTestData.run("audit", "fa_change_dept", 77301L, 77302L, 77303L);
        assertEquals(Collections.singletonList(77301L), result.getSuccessPkIds());
        assertEquals("变更项目fa_card_real.usestatus不存在或未启用，不能审核。\n记账日期不在主账簿当前期间“P2”内，不能审核。\n", FaTestData.messages(result));
        assertEquals(0, new BigDecimal(1200).compareTo(card("foriginalval")));
        // The opening value becomes the original value before the change, 1000, replacing the
        // fixture's -1.
        assertEquals(0, new BigDecimal(1000).compareTo(card("finitoriginalval")));
        assertEquals("READY", FaTestData.value("select fbizstatus from t_fa_card_real where fid = 77001"));
        assertEquals("y", FaTestData.value("select fname from t_fa_inventory_record where fid = 77181"));
        // The dynamic row's date comes from bizdate1 (2026-02-01), not from the change date
        // 2026-02-10.
        assertEquals("77001 771 771 2026-02-01 00:00:00 fa_change_dept 77301", FaTestData.value("select concat_ws(' ', frealcardid, fassetbookid, fdepreuseid, fdate, fentityname, fchangebillid) from t_fa_card_dynamic"));
        assertTrue(MessageQueue.messages("fa_bill_mq").contains("{\"entity\":\"fa_change_dept\",\"ids\":[77301]}"));
    }

    @Test
    void openingValueIsKeptAfterFirstChangeOfPeriod() {
        ChangeBillTestData.load("{'fa_change_dept': [" + bill(77311, "2026-02-12", "fa_card_fin.originalval", "1000", "1100") + "]}");
        // A value other than the fixture's -1 is stored first. After the 1000→1100 change, the
        // card shows 1100 but the opening value stays 900.
        DB.execute(null, "update t_fa_card_fin set finitoriginalval = 900 where fid = 77011", new Object[0]);
        FaTestData.run("audit", "fa_change_dept", 77311L);
        assertEquals(0, new BigDecimal(1100).compareTo(card("foriginalval")));
        assertEquals(0, new BigDecimal(900).compareTo(card("finitoriginalval")));
    }
}
