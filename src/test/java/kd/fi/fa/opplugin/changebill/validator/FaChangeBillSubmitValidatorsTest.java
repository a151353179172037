/*
 * Runs submit on change bills against ChangeBillTestData and checks each submit rule by giving
 * every bill exactly one fault. bill writes one fieldentry on a fa_card_fin field with a chosen
 * status, business date and adjust flag. The tests cover unchanged values, a missing business
 * date, a negative net value, a stale before-value, and the rules for accumulated-depreciation
 * changes, which depend on the first day of the period, the adjust flag, earlier changes in the
 * period and whether a next period exists.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;
import kd.fi.fa.opplugin.changebill.ChangeBillTestData;

class FaChangeBillSubmitValidatorsTest {
    /**
     * bizDate is inserted without quotes, so callers pass either a quoted date or the literal
     * null.
     */
    static String bill(int id, String status, String field, String before, String after, String bizDate, boolean adjust) {
        return "{'id': " + id + ", 'billstatus': '" + status + "', 'org': 771, 'changedate': '2026-02-10', 'realentry': [{'realcard': 77001, 'finentry': [{'fincard': 77011}]}],"
                + " 'fieldentry': [{'field': 'fa_card_fin." + field + "', 'beforevalue': '" + before + "', 'aftervalue': '" + after + "', 'realcard1': 77001,"
                + " 'fincard1': 77011, 'depreuse1': 771, 'bizdate1': " + bizDate + ", 'isadjustdepre1': " + adjust + "}]}";
    }

    @Test
    void submitRunsEveryCheckOnItsBills() {
        // 77202's 1000.00 equals 1000 as a number, so it counts as no change. 77203 has no
        // business date. 77204 raises accumulated depreciation to 1100 against an original value
        // of 1000, which gives a net of -100. 77205's before-value 900 differs from the card's
        // 1000.
        ChangeBillTestData.load("{'fa_change_dept': [" + bill(77201, "A", "originalval", "1000", "1200", "'2026-02-10'", false) + ","
                + bill(77202, "A", "originalval", "1000", "1000.00", "'2026-02-10'", false) + "," + bill(77203, "A", "originalval", "1000", "1100", "null", false) + ","
                + bill(77204, "A", "accumdepre", "100", "1100", "'2026-02-01'", true) + "," + bill(77205, "A", "originalval", "900", "1000", "'2026-02-10'", false) + "]}");
        OperationResult result = FaTestData.run("submit", "fa_change_dept", 77201L, 77202L, 77203L, 77204L, 77205L);
        assertEquals(Collections.singletonList(77201L), result.getSuccessPkIds());
        assertEquals("变更前后的值没有变化:R1\n主账簿分录第1行：业务日期不能为空\n折旧用途”D1“，资产编码”R1“，变更后净额不能为负数。\n"
                + "卡片（编号：R1）信息已经发生变化，请重新制单。\n", FaTestData.messages(result));
    }

    @Test
    void accumDepreChangeNeedsFirstDayAndNoEarlierChangeInPeriod() {
        // Text replacement moves every bill to cards 77002/77012. 77211 is already in status C
        // with a 2026-02-05 business date inside P2, and that earlier change gives both 77212 and
        // 77213 the second message. 77213 also fails the first check because 2026-02-02 is not the
        // first day of February, while 77212, dated 2026-02-01 with the flag on, passes it.
        ChangeBillTestData.load(("{'fa_change_dept': [" + bill(77211, "C", "accumdepre", "90", "100", "'2026-02-05'", false) + ","
                + bill(77212, "A", "accumdepre", "100", "150", "'2026-02-01'", true) + "," + bill(77213, "A", "depredamount", "10", "12", "'2026-02-02'", true) + "]}")
                .replace("77001", "77002").replace("77011", "77012"));
        String chg = "折旧用途“D1”，资产编码“R2”，当期存在追溯调整或未来适用的业务日期早于当期的变更业务，无法处理已折旧寿命或累计折旧变更。\n";
        assertEquals("折旧用途”D1“，资产编码”R2“，已折旧寿命或累计折旧变更，只能开启未来适用并且业务日期为记账日期对应会计期间第一天。\n" + chg + chg,
                FaTestData.messages(FaTestData.run("submit", "fa_change_dept", 77212L, 77213L)));
    }

    @Test
    void flagCheckReportsEveryBillOfACardAndNoNextPeriodPasses() {
        // Both bills are on card R1 with the flag off, and each one is reported, not only the
        // first bill of the card.
        ChangeBillTestData.load("{'fa_change_dept': [" + bill(77231, "A", "accumdepre", "100", "110", "'2026-02-01'", false) + ","
                + bill(77232, "A", "accumdepre", "100", "120", "'2026-02-01'", false) + "]}");
        String flag = "折旧用途”D1“，资产编码”R1“，已折旧寿命或累计折旧变更，只能开启未来适用并且业务日期为记账日期对应会计期间第一天。\n";
        assertEquals(flag + flag, FaTestData.messages(FaTestData.run("submit", "fa_change_dept", 77231L, 77232L)));
        // the book's current period 77602 is the last of its period type
        FaTestData.load("{'bd_period': [{'id': 77603, 'periodtype': 78, 'begindate': '2026-03-01', 'enddate': '2026-03-31'}], 'fa_change_dept': ["
                + bill(77233, "A", "originalval", "1000", "1100", "'2026-02-10'", true) + "]}");
        // With no next period, an originalval change with the flag on passes submit. The third
        // argument prints the messages if the assertion fails.
        OperationResult result = FaTestData.run("submit", "fa_change_dept", 77233L);
        assertEquals(Collections.singletonList(77233L), result.getSuccessPkIds(), FaTestData.messages(result));
    }
}
