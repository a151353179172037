/*
 * Checks the card restart bill's save. For each p, load builds a separate scenario: a card cleared
 * on a given date whose restart falls in 2026-02. run saves the bill and returns its catch-up
 * amount and total added depreciation. policy swaps in category long numbers and policy entries to
 * test which parent category's clear rule applies, and one test expects a restart before the clear
 * date to be refused.
 */
package kd.fi.fa.opplugin.restartrealbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaReStartRealBillSaveOpTest {
    /** cleared on clearDate with 12000/4000, 40 of 60 periods left; restarted 2026-02-15, book in 2026-02 */
    private static void load(long p, long depreSystem, int depredPeriod, String clearDate) {
        FaTestData.load("{'bos_org': [{'id': " + p + ", 'name': 'O'}], 'fa_depreuse': [{'id': 90101, 'name': 'DU'}],"
                + "'bd_period': [{'id': 90110, 'periodtype': 90102, 'begindate': '2025-12-01', 'enddate': '2025-12-31'},"
                + "{'id': 90112, 'periodtype': 90102, 'begindate': '2026-01-01', 'enddate': '2026-01-31'},"
                + "{'id': 90111, 'periodtype': 90102, 'begindate': '2026-02-01', 'enddate': '2026-02-28'}],"
                + "'fa_assetcategory': [{'id': 90120, 'longnumber': '01'}],"
                + "'fa_depresystem': [{'id': 90130, 'assetpolicy_entry': [{'assetcat': 90120, 'cleardeprerule': 90131}]}],"
                + "'fa_assetbook': [{'id': " + p + "3, 'name': 'B', 'status': 'C', 'org': " + p + ", 'depreuse': 90101, 'periodtype': 90102,"
                + " 'depresystem': " + depreSystem + ", 'curperiod': 90111, 'ismainbook': true}],"
                + "'fa_card_real': [{'id': " + p + "1, 'number': 'A" + p + "', 'org': " + p + ", 'masterid': " + p + "1, 'bizstatus': 'DELETE'}],"
                + "'fa_card_fin': [{'id': " + p + "2, 'org': " + p + ", 'realcard': " + p + "1, 'realcardmasterid': " + p + "1, 'depreuse': 90101,"
                + " 'assetcat': 90120, 'endperiod': 99999999999, 'preusingperiod': 60, 'depredperiod': " + depredPeriod + "}],"
                + "'fa_cleardetail_base': [{'id': " + p + "4, 'entrysid': " + p + "4, 'bizdate': '" + clearDate + "', 'realcardmasterid': " + p + "1,"
                + " 'assetvalue': 12000, 'addupdepre': 4000}],"
                + "'fa_restartrealbill': [{'id': " + p + "5, 'billno': 'R" + p + "', 'org': " + p + ", 'restartdate': '2026-02-15',"
                + " 'restartentity': [{'realcard': " + p + "1, 'entitydepreuse': 90101, 'clearbilldetailid': " + p + "4}]}]}");
    }

    /**
     * Both amounts come from the entry of bill p * 10 + 5, the same id that load wrote as p5.
     */
    private static BigDecimal[] run(long p) {
        OperationResult result = FaTestData.run("save", "fa_restartrealbill", p * 10 + 5);
        assertEquals(Collections.singletonList(p * 10 + 5), result.getSuccessPkIds(), FaTestData.messages(result));
        String sql = " from t_fa_restartrealbill_entry where fid = " + (p * 10 + 5);
        return new BigDecimal[]{(BigDecimal) FaTestData.value("select faddeddepreamount" + sql), (BigDecimal) FaTestData.value("select faddeddepre" + sql)};
    }

    @Test
    void saveMarksCardRestartingStampsPeriodAndWritesCatchUp() {
        load(90900, 0, 20, "2025-12-10");
        BigDecimal[] amounts = run(90900);
        // 8000 left over 40 periods: 200 a period for December and January
        assertEquals(0, amounts[0].compareTo(new BigDecimal(400)));
        // The added depreciation is the 4000 cleared with the card plus the 400 catch-up.
        assertEquals(0, amounts[1].compareTo(new BigDecimal(4400)));
        assertEquals("RESTARTING", FaTestData.value("select fbizstatus from t_fa_card_real where fid = 909001"));
        // The restart period is stamped with 90111, the period holding 2026-02-15.
        assertEquals(90111L, ((Number) FaTestData.value("select frestartperiodid from t_fa_restartrealbill where fid = 909005")).longValue());
    }

    @Test
    void clearRuleSkipsClearPeriodAndCatchUpStopsAtBalance() {
        load(90910, 90130, 20, "2025-12-10");
        // With the clear rule, the clear period of December isn't caught up, leaving only
        // January's 200.
        assertEquals(0, run(90910)[0].compareTo(new BigDecimal(200)));
        load(90920, 0, 59, "2025-12-10");
        // With 59 of 60 periods done, one period of 8000 is left. Two periods would give 16000,
        // but the catch-up stops at the 8000 balance.
        assertEquals(0, run(90920)[0].compareTo(new BigDecimal(8000)));
    }

    /** the card's category 90120 (01.10 or 01.1.5) has no entry of its own in depreciation system p */
    private static void policy(long p, String cardCat, String entries) {
        FaTestData.load("{'fa_assetcategory': [{'id': 90120, 'longnumber': '" + cardCat + "'}, {'id': 90121, 'longnumber': '01.1'}, {'id': 90122, 'longnumber': '01'}],"
                + "'fa_depresystem': [{'id': " + p + ", 'assetpolicy_entry': [" + entries + "]}]}");
    }

    @Test
    void clearRuleComesFromNearestParentCategoryOnly() {
        load(90940, 90140, 20, "2025-12-10");
        // 01.10 sits under 01, not 01.1, so 90121's rule doesn't reach it and both periods are
        // caught up.
        policy(90140, "01.10", "{'assetcat': 90121, 'cleardeprerule': 90131}");
        assertEquals(0, run(90940)[0].compareTo(new BigDecimal(400)));
        load(90950, 90150, 20, "2025-12-10");
        // The nearest parent, 01.1, has an entry without a rule, so 01's rule isn't used either,
        // again giving 400.
        policy(90150, "01.1.5", "{'assetcat': 90122, 'cleardeprerule': 90131}, {'assetcat': 90121}");
        assertEquals(0, run(90950)[0].compareTo(new BigDecimal(400)));
    }

    @Test
    void saveRejectsRestartBeforeClearing() {
        // The card was cleared on 2026-02-20, after the restart date of 2026-02-15, so row 1 is
        // refused.
        load(90930, 0, 20, "2026-02-20");
        OperationResult result = FaTestData.run("save", "fa_restartrealbill", 909305L);
        assertTrue(result.getSuccessPkIds().isEmpty() && FaTestData.messages(result).contains("第1行：重启日期早于清理日期。"), FaTestData.messages(result));
    }
}
