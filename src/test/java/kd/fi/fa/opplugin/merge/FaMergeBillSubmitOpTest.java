/*
 * Checks the asset merge bill's save and submit. For each k, load writes a separate scenario: an
 * org whose main book sits in period 2026-02, a target card and a card merged into it, their fin
 * cards and a merge bill, plus extra JSON for pending bills. Tests then save or submit the bill
 * and read back card status, period, rates and voucher flag, or look for a refusal message.
 */
package kd.fi.fa.opplugin.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaMergeBillSubmitOpTest {
    /** org 90100 with one main book in period 2026-02; cards 9k1 (target, cat 1) and 9k2 (cat c2) */
    private static void load(int k, int c2, String mergeDate, int decVal, String extra) {
        // p is 90000 + k * 10 as a string, and each id is p with a digit appended. For k = 1 that
        // gives cards 900101 and 900102, fin cards 900103 and 900104, and bill 900105, so
        // scenarios for different k don't collide.
        String p = "" + (90000 + k * 10);
        // The merged-in original value of 150 is the two fin cards' 100 + 50. decVal is the
        // impairment carried in, set against the merged card's decval of 5.
        FaTestData.load("{'bos_org': [{'id': 90100, 'name': 'O'}], 'fa_depreuse': [{'id': 90101, 'name': 'DU'}],"
                + "'bd_period': [{'id': 90111, 'periodtype': 90102, 'begindate': '2026-02-01', 'enddate': '2026-02-28'}],"
                + "'fa_assetbook': [{'id': 90103, 'name': 'B', 'status': 'C', 'org': 90100, 'depreuse': 90101, 'periodtype': 90102,"
                + " 'startperiod': 90111, 'curperiod': 90111, 'ismainbook': true}],"
                + "'fa_card_real': [{'id': " + p + "1, 'number': 'A" + p + "1', 'org': 90100, 'masterid': " + p + "1, 'assetcat': 1, 'bizstatus': 'READY'},"
                + "{'id': " + p + "2, 'number': 'A" + p + "2', 'org': 90100, 'masterid': " + p + "2, 'assetcat': " + c2 + ", 'bizstatus': 'READY'}],"
                + "'fa_card_fin': [{'id': " + p + "3, 'realcard': " + p + "1, 'realcardmasterid': " + p + "1, 'depreuse': 90101, 'endperiod': 99999999999,"
                + " 'finaccountdate': '2026-01-05', 'originalval': 100, 'netresidualvalrate': 0.05},"
                + "{'id': " + p + "4, 'realcard': " + p + "2, 'realcardmasterid': " + p + "2, 'depreuse': 90101, 'endperiod': 99999999999,"
                + " 'finaccountdate': '2026-01-05', 'originalval': 50, 'decval': 5, 'netresidualvalrate': 0.03}],"
                + "'fa_mergebill': [{'id': " + p + "5, 'billno': 'M" + p + "', 'org': 90100, 'mergedate': '" + mergeDate + "', 'realcard': " + p + "1,"
                + " 'inentryentity': [{'inrealcard': " + p + "1, 'infincard': " + p + "3, 'indepreuse': 90101, 'inoriginalval': 150, 'indecval': " + decVal + ","
                + " 'inpreresidualval': 7, 'outentryentity': [{'outrealcard': " + p + "2, 'outfincard': " + p + "4}]}]}]" + extra + "}");
    }

    @Test
    void saveMarksOutCardsMergingAndFillsPeriodAndRates() {
        load(1, 1, "2026-02-10", 5, "");
        OperationResult result = FaTestData.run("save", "fa_mergebill", 900105L);
        assertEquals(Collections.singletonList(900105L), result.getSuccessPkIds(), FaTestData.messages(result));
        // The card merged in turns MERGING, while the target card stays READY.
        assertEquals("MERGING", FaTestData.value("select fbizstatus from t_fa_card_real where fid = 900102"));
        assertEquals("READY", FaTestData.value("select fbizstatus from t_fa_card_real where fid = 900101"));
        // The merge period is filled with 90111, the period holding 2026-02-10.
        assertEquals(90111L, ((Number) FaTestData.value("select fmergeperiodid from t_fa_mergebill where fid = 900105")).longValue());
        // The out row copies fin card 900104's rate of 0.03; compareTo ignores scale.
        assertEquals(0, new java.math.BigDecimal("0.03").compareTo((java.math.BigDecimal)
                FaTestData.value("select foutnetresidualvalrate from t_fa_mergebill_out where foutfincardid = 900104")));
    }

    @Test
    void submitSetsVoucherFlagByCategory() {
        // With both cards in category 1 the voucher flag is A; moving the second card to category
        // 2 gives B.
        load(2, 1, "2026-02-10", 5, "");
        assertTrue(FaTestData.run("submit", "fa_mergebill", 900205L).isSuccess());
        assertEquals("A", FaTestData.value("select fvoucherflag from t_fa_mergebill where fid = 900205"));
        load(3, 2, "2026-02-10", 5, "");
        assertTrue(FaTestData.run("submit", "fa_mergebill", 900305L).isSuccess());
        assertEquals("B", FaTestData.value("select fvoucherflag from t_fa_mergebill where fid = 900305"));
    }

    @Test
    void submitRejectsDateOutsidePeriodPendingBillsAndLostImpairment() {
        // k = 4 merges on 2026-03-02, after the book's February period. k = 5 leaves an unaudited
        // clear bill on the merged card. k = 6 has a change bill on the target card dated after
        // the merge date. k = 7 carries in impairment 2, which is less than 5.
        load(4, 1, "2026-03-02", 5, "");
        load(5, 1, "2026-02-10", 5, ",'fa_clearbill': [{'id': 900506, 'billno': 'QL1', 'billstatus': 'A', 'detail_entry': [{'realcard': 900502}]}]");
        load(6, 1, "2026-02-10", 5, ",'fa_change_dept': [{'id': 900607, 'billno': 'BG1', 'changedate': '2026-02-20', 'fieldentry': [{'realcard1': 900601}]}]");
        load(7, 1, "2026-02-10", 2, "");
        String[] expected = {"合并日期不在账簿当前期间：B。", "未审核的清理单“QL1”", "合并日期之后的变更单“BG1”", "转入减值准备小于被合并卡片的减值准备5"};
        for (int k = 4; k <= 7; k++) {
            // 900005 + k * 100 is bill p5, e.g. 900405 for k = 4.
            OperationResult result = FaTestData.run("submit", "fa_mergebill", 900005L + k * 100);
            String messages = FaTestData.messages(result);
            // Only containment is checked, so other messages from the same run don't matter;
            // messages also serves as the failure text.
            assertTrue(result.getSuccessPkIds().isEmpty() && messages.contains(expected[k - 4]), messages);
        }
    }
}
