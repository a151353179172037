/*
 * Checks the card split bill's save. load writes one card and a split bill: row 1 keeps part of
 * the value on the card, and row 2 moves the rest to a new card. The extra strings and
 * befOriginalVal vary that setup per test. aft reads one computed field of an after-split row, and
 * each test either checks those values or alters the data and looks for a refusal.
 */
package kd.fi.fa.opplugin.split;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaSplitCardBillSaveOpTest {
    /** card p1 (fin card p2: 1000/300/50, 10 pieces) split into a kept part of 600 and a new one of 400 */
    static void load(long p, String cardExtra, int befOriginalVal) {
        load(p, cardExtra, befOriginalVal, "");
    }

    /**
     * cardExtra is appended to the real card and newRowExtra to the new card's row. befOriginalVal
     * is the recorded before value, which matches the fin card only at 1000. Row totals are 600 +
     * 400 = 1000, 180 + 120 = 300 and 30 + 20 = 50.
     */
    static void load(long p, String cardExtra, int befOriginalVal, String newRowExtra) {
        FaTestData.load("{'bos_org': [{'id': 90100, 'name': 'O'}], 'fa_depreuse': [{'id': 90101, 'name': 'DU'}],"
                + "'bd_currency': [{'id': 90104, 'amtprecision': 2}],"
                + "'bd_period': [{'id': 90111, 'periodtype': 90102, 'begindate': '2026-02-01', 'enddate': '2026-02-28'}],"
                + "'fa_assetbook': [{'id': 90103, 'name': 'B', 'status': 'C', 'org': 90100, 'depreuse': 90101, 'periodtype': 90102,"
                + " 'startperiod': 90111, 'curperiod': 90111, 'ismainbook': true}],"
                + "'fa_card_real': [{'id': " + p + "1, 'number': 'A" + p + "', 'org': 90100, 'masterid': " + p + "1, 'bizstatus': 'READY', 'realaccountdate': '2026-01-05'" + cardExtra + "}],"
                + "'fa_card_fin': [{'id': " + p + "2, 'org': 90100, 'number': 'A" + p + "', 'realcard': " + p + "1, 'realcardmasterid': " + p + "1, 'assetbook': 90103,"
                + " 'depreuse': 90101, 'currency': 90104, 'assetcat': 1, 'endperiod': 99999999999, 'originalval': 1000, 'accumdepre': 300, 'decval': 50, 'capitdate': '2026-01-05'}],"
                + "'fa_assetsplitbill': [{'id': " + p + "5, 'billno': 'S" + p + "', 'org': 90100, 'splitdate': '2026-02-10', 'splitperiod': 90111,"
                + " 'split_realcard': " + p + "1, 'biztype': 'A', 'splitqty': 2, 'assetsplitentry': [{'realcard': " + p + "1, 'bef_fincard': " + p + "2,"
                + " 'bef_depreuse': 90101, 'bef_originalval': " + befOriginalVal + ", 'bef_accumdepre': 300, 'bef_decval': 50, 'bef_originalamount': 10,"
                + " 'subassetsplitentry': [{'issourcecard': true, 'aft_realcard': " + p + "1, 'aft_fincard': " + p + "2, 'aft_assetname': 'K',"
                + " 'aft_originalval': 600, 'aft_accumdepre': 180, 'aft_decval': 30},"
                + " {'aft_assetname': 'N', 'aft_assetcat': 1, 'aft_originalval': 400, 'aft_accumdepre': 120, 'aft_decval': 20" + newRowExtra + "}]}]}]}");
    }

    /**
     * Prefixes field with "f" to form the column name, and picks the after row by fseq under bill
     * p5's split entry.
     */
    static BigDecimal aft(long p, int seq, String field) {
        return (BigDecimal) FaTestData.value("select a.f" + field + " from t_fa_assetsplitentry_aft a join t_fa_assetsplitentry b"
                + " on a.fentryid = b.fentryid where b.fid = " + p + "5 and a.fseq = " + seq);
    }

    @Test
    void saveComputesChangesAndQuantitiesAndMarksCardSplit() {
        load(90700, "", 1000);
        OperationResult result = FaTestData.run("save", "fa_assetsplitbill", 907005L);
        assertEquals(Collections.singletonList(907005L), result.getSuccessPkIds(), FaTestData.messages(result));
        assertEquals("SPLIT", FaTestData.value("select fbizstatus from t_fa_card_real where fid = 907001"));
        // The original value change is 600 - 1000 = -400 on the kept card and +400 on the new one.
        assertEquals(0, aft(90700, 1, "aft_monthorigvalchg").compareTo(new BigDecimal(-400)));
        assertEquals(0, aft(90700, 2, "aft_monthorigvalchg").compareTo(new BigDecimal(400)));
        // The new card's net amount is 400 - 120 - 20 = 260.
        assertEquals(0, aft(90700, 2, "aft_netamount").compareTo(new BigDecimal(260)));
        // The 10 pieces follow the original value: 600 / 1000 * 10 = 6 and 400 / 1000 * 10 = 4.
        assertEquals(0, aft(90700, 1, "aft_originalamount").compareTo(new BigDecimal(6)));
        assertEquals(0, aft(90700, 2, "aft_originalamount").compareTo(new BigDecimal(4)));
    }

    @Test
    void saveRejectsChangedMergedDataAndDayDepreciatedCards() {
        // Case 90710 records 999 against the fin card's 1000, 90720 is a merged card, 90730 was
        // built as a data card, and 90740 gets a depreciation method of type 51.
        load(90710, "", 999);
        load(90720, ", 'mergedcard': true", 1000);
        load(90730, ", 'sourceflag': 'DATAASSET'", 1000);
        load(90740, "", 1000);
        FaTestData.load("{'fa_depremethod': [{'id': 907406, 'type': '51'}]}");
        // Fin card 907402 is pointed at method 907406 by direct SQL after loading.
        DB.execute(DBRoute.of("fa"), "update t_fa_card_fin set fdepremethodid = 907406 where fid = 907402", new Object[0]);
        String[] expected = {"财务卡片“A90710”数据已发生变化", "卡片“A90720”已被合并，不能拆分。", "资产编码“A90730”建卡方式为“数据卡片”",
            "暂不支持按日折旧方法卡片处理该业务，按日折旧卡片资产编码为[A90740]。"};
        for (int k = 0; k < 4; k++) {
            // The bill ids run 907105, 907205, 907305 and 907405, one per case.
            OperationResult result = FaTestData.run("save", "fa_assetsplitbill", 907105L + k * 100);
            String messages = FaTestData.messages(result);
            assertTrue(result.getSuccessPkIds().isEmpty() && messages.contains(expected[k]), messages);
        }
    }

    @Test
    void manualCodeChecksFirstRowWhenItIsANewCard() {
        // Each string completes faft_cardbillno = in the update below and may set more columns. k
        // = 0 reuses the source card's codes K90750, A90750 and B90750; k = 1 leaves the codes
        // empty.
        String[] firstRow = {"'K90750', faft_cardnumber = 'A90750', faft_barcode = 'B90750'", "'', faft_cardnumber = ''"};
        String[][] expected = {{"卡片编号已经存在：K90750", "资产编码已经存在：A90750", "条形码已经存在：B90750"}, {"第 1 行卡片编号不允许为空", "第 1 行资产编码不允许为空"}};
        for (int k = 0; k < 2; k++) {
            // Both runs give the source card billno K90750 and barcode B90750, and give the new
            // row its own codes N0 or N1 so row 2 doesn't repeat row 1's codes.
            load(90750 + k * 10, ", 'billno': 'K90750', 'barcode': 'B90750'", 1000, ", 'aft_cardbillno': 'N" + k + "', 'aft_cardnumber': 'N" + k + "'");
            // Turns on manual coding with biz type B by direct update.
            DB.execute(DBRoute.of("fa"), "update t_fa_assetsplitbill set fismanualcode = 1, fbiztype = 'B' where fid = " + (907505 + k * 100), new Object[0]);
            // Row 1 stops being the source card, so the new-card code checks apply to it.
            DB.execute(DBRoute.of("fa"), "update t_fa_assetsplitentry_aft set fissourcecard = 0, faft_cardbillno = " + firstRow[k] + " where fseq = 1"
                    + " and fentryid in (select fentryid from t_fa_assetsplitentry where fid = " + (907505 + k * 100) + ")", new Object[0]);
            String messages = FaTestData.messages(FaTestData.run("save", "fa_assetsplitbill", 907505L + k * 100));
            for (String message : expected[k]) {
                assertTrue(messages.contains(message), messages);
            }
        }
    }
}
