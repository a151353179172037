/*
 * Runs the submit and audit operations of the asset split bill on fixture data and checks which
 * bills pass and what messages come back. Each case first calls FaSplitCardBillSaveOpTest.load
 * with a base number. Some calls add a fragment of extra field values. The case then acts on the
 * bill whose id is that base with a 5 appended, so each case works on its own ids. Extra rows
 * loaded through FaTestData.load set up what a case needs, such as a restart bill or a voucher on
 * a depreciation summary. Outcomes are read from the OperationResult and from SQL queries on the
 * fa tables.
 */
package kd.fi.fa.opplugin.split;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaSplitCardBillSubmitOpTest {
    /**
     * Runs submit on one bill and asserts that no id succeeded. It returns the per-row messages
     * joined with the result's overall message, so a caller can look for a rejection text in
     * either, and a failing assertion prints that same text.
     */
    private static String rejected(long billId) {
        OperationResult result = FaTestData.run("submit", "fa_assetsplitbill", billId);
        String messages = FaTestData.messages(result) + result.getMessage();
        assertTrue(result.getSuccessPkIds().isEmpty(), messages);
        return messages;
    }

    @Test
    void submitTriesNewCardsReservesTheirIdsAndUndoesThem() {
        // Plain fixture with no extra fields: the one bill must pass and reach status B.
        FaSplitCardBillSaveOpTest.load(90800, "", 1000);
        OperationResult result = FaTestData.run("submit", "fa_assetsplitbill", 908005L);
        assertEquals(Collections.singletonList(908005L), result.getSuccessPkIds(), FaTestData.messages(result) + result.getMessage());
        assertEquals("B", FaTestData.value("select fbillstatus from t_fa_assetsplitbill where fid = 908005"));
        // Row 2 of the after-split entries is the new card, and submit must have stored a nonzero
        // real card id on it.
        long newCardId = ((Number) FaTestData.value("select a.faft_realcardid from t_fa_assetsplitentry_aft a join t_fa_assetsplitentry b"
                + " on a.fentryid = b.fentryid where b.fid = 908005 and a.fseq = 2")).longValue();
        assertTrue(newCardId != 0L);
        // No row with that id exists in t_fa_card_real or t_fa_card_fin after submit, so the id
        // stays on the entry while no card rows are left behind.
        assertEquals(0L, ((Number) FaTestData.value("select count(*) from t_fa_card_real where fid = " + newCardId)).longValue());
        assertEquals(0L, ((Number) FaTestData.value("select count(*) from t_fa_card_fin where frealcardid = " + newCardId)).longValue());
    }

    @Test
    void submitRejectsRowsNotAddingUpAndWrongCardCount() {
        // The first case sets aft_accumdepre to 100, and the expected text reports an after-split
        // sum of 280 against 300 before. The second case marks a row as the source card, which
        // breaks the required one kept card and one new card.
        FaSplitCardBillSaveOpTest.load(90810, "", 1000, ", 'aft_accumdepre': 100");
        assertTrue(rejected(908105L).contains("拆分后aft_accumdepre之和280不等于拆分前的300"));
        FaSplitCardBillSaveOpTest.load(90820, "", 1000, ", 'issourcecard': true");
        assertTrue(rejected(908205L).contains("拆分后应沿用原卡片1行、新增卡片1行"));
    }

    @Test
    void submitRejectsWorkloadRowWithoutTotalAndPendingRestart() {
        // Method type '5' is the one the expected message treats as the workload method. Row 2
        // gets it and a workload unit but no total workload.
        FaTestData.load("{'fa_depremethod': [{'id': 90840, 'type': '5'}]}");
        FaSplitCardBillSaveOpTest.load(90830, "", 1000, ", 'aft_depremethod': 90840, 'aft_workloadunit': 1");
        assertTrue(rejected(908305L).contains("拆分后卡片第2行：卡片采用工作量法，预计总工作量必须大于0。"));
        FaSplitCardBillSaveOpTest.load(90850, "", 1000);
        // A restart bill RS1 in status 'A' that lists card 908501 blocks submit, and the message
        // names that bill.
        FaTestData.load("{'fa_restartrealbill': [{'id': 908506, 'billno': 'RS1', 'billstatus': 'A', 'restartentity': [{'realcard': 908501}]}]}");
        assertTrue(rejected(908505L).contains("再使用单“RS1”"));
    }

    @Test
    void submitReportsNewCardRejectedByAssetCardSubmit() {
        // The new row gets a capitalisation date that the card check refuses. The split bill
        // reports the failure prefixed with the after-split entry row number 2.
        FaSplitCardBillSaveOpTest.load(90860, "", 1000, ", 'aft_capitdate': '2025-12-01'");
        assertTrue(rejected(908605L).contains("拆分后卡片分录行号“2”："));
    }

    @Test
    void auditRequiresSplitDateInPeriodAndWarnsOfVouchers() {
        FaSplitCardBillSaveOpTest.load(90870, "", 1000);
        // A depreciation summary for org 90100 and period 90111 has a tracker row carrying voucher
        // id 1. Audit must then include the voucher warning; the test checks only the message, not
        // whether audit succeeded.
        FaTestData.load("{'fa_depre_sum': [{'id': 908706, 'org': 90100, 'period': 90111}],"
                + " 'ai_daptracker': [{'id': 908707, 'billtype': 'fa_depre_sum', 'sourcebillid': 908706, 'voucherid': 1}]}");
        assertTrue(FaTestData.messages(FaTestData.run("audit", "fa_assetsplitbill", 908705L)).contains("折旧汇总已生成凭证"));
        FaSplitCardBillSaveOpTest.load(90880, "", 1000);
        // Reloads bill 908805 with split period 90111 and a split date that audit finds outside
        // the book's current period.
        FaTestData.load("{'fa_assetsplitbill': [{'id': 908805, 'org': 90100, 'splitdate': '2026-03-01', 'splitperiod': 90111, 'split_realcard': 908801}]}");
        assertTrue(FaTestData.messages(FaTestData.run("audit", "fa_assetsplitbill", 908805L)).contains("拆分日期不在账簿当前期间:B。"));
    }
}
