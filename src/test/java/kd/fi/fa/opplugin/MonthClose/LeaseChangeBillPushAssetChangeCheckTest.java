/*
 * Tests LeaseChangeBillPushAssetChangeCheck, the month-close check for period 120504. The check
 * fails while a main-book org still has lease change bills that were not pushed to asset change.
 * check runs it for an org and a depreciation-use id passed as subApp, and reduces the CheckResult
 * text to the success flag and the message.
 */
package kd.fi.fa.opplugin.MonthClose;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.fi.fa.FaTestData;

class LeaseChangeBillPushAssetChangeCheckTest {
    private static String check(long org, String subApp) throws Throwable {
        CheckResult r = new LeaseChangeBillPushAssetChangeCheck().execute(new CheckContext(org, 120504L, subApp));
        // Strips the result's header and the success= prefix and turns line breaks into spaces,
        // giving for example "false" followed by the message.
        return r.toString().replace("== CheckResult\nsuccess=", "").replace('\n', ' ');
    }

    @Test
    void failsWhileMainBookOrgHasUnpushedBillsUpToThePeriod() throws Throwable {
        // Both orgs have main books under depreciation use 120511. Org 120501 has bill 120701
        // unpushed (A) at period 120503. Org 120502's bill 120702 is pushed (B), and its bill
        // 120703 is unpushed but at period 120505, after the checked period.
        FaTestData.load("{'fa_assetbook': [{'id': 120601, 'org': 120501, 'depreuse': 120511, 'ismainbook': true},"
                + "{'id': 120602, 'org': 120502, 'depreuse': 120511, 'ismainbook': true}],"
                + "'fa_lease_change_bill': [{'id': 120701, 'org': 120501, 'amortizationperiod': 120503, 'pushstatus': 'A'},"
                + "{'id': 120702, 'org': 120502, 'amortizationperiod': 120504, 'pushstatus': 'B'},"
                + "{'id': 120703, 'org': 120502, 'amortizationperiod': 120505, 'pushstatus': 'A'}]}");
        assertEquals("false 存在未下推资产变更单的租赁变更单。", check(120501, "120511"));
        // Only bills up to period 120504 count, so 120703 does not fail org 120502.
        assertEquals("true 租赁变更单全部下推完成。", check(120502, "120511"));
        // Depreciation use 120512 is not the main book's use, so the check passes without checking
        // bills.
        assertEquals("true 非主账簿结账，无需校验。", check(120501, "120512"));
        // Org 120503 has no book at all, and that fails the check.
        assertEquals("false 查询不到主账簿。", check(120503, "120511"));
    }
}
