/*
 * Checks the two static helpers of FaPurchaseCompleteBuildUtils on purchase bills.
 * setDefaultMainLine marks the first asset line as main on a whole-bill bill (buildway '3') that
 * has no main line. checkAndMainLine returns null when there is exactly one main line and a
 * message when there are more. A bill with buildway '1' is left without a main line.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.FaTestData;

/** The README's call of FaPurchaseCompleteBuildUtils. */
class FaPurchaseCompleteBuildUtilsTest {
    @Test
    void wholeBillBuildKeepsExactlyOneMainLine() {
        // 40401 and 40402 build the whole bill, with no main line and with two main lines. 40403
        // uses buildway '1' and has no main line.
        FaTestData.load("{'fa_purchasebill': [{'id': 40401, 'buildway': '3', 'assetsentry': [{}, {}]},"
                + "{'id': 40402, 'buildway': '3', 'assetsentry': [{'ismainline': true}, {'ismainline': true}]},"
                + "{'id': 40403, 'buildway': '1', 'assetsentry': [{}, {}]}]}");
        DynamicObject none = BusinessDataServiceHelper.loadSingle(40401L, "fa_purchasebill");
        FaPurchaseCompleteBuildUtils.setDefaultMainLine(none);
        // Only the first line is marked, and the second stays false.
        assertEquals("true,false", none.getDynamicObjectCollection("assetsentry").get(0).getBoolean("ismainline") + ","
                + none.getDynamicObjectCollection("assetsentry").get(1).getBoolean("ismainline"));
        // After marking, 40401 has exactly one main line, so the check returns null.
        assertNull(FaPurchaseCompleteBuildUtils.checkAndMainLine(none));
        // Two main lines fail the check with the exactly-one message.
        assertEquals("采购转固单整单建卡有且仅有一个主信息行。",
                FaPurchaseCompleteBuildUtils.checkAndMainLine(BusinessDataServiceHelper.loadSingle(40402L, "fa_purchasebill")));
        DynamicObject byLine = BusinessDataServiceHelper.loadSingle(40403L, "fa_purchasebill");
        FaPurchaseCompleteBuildUtils.setDefaultMainLine(byLine);
        // With buildway '1', setDefaultMainLine marks no line.
        assertEquals(false, byLine.getDynamicObjectCollection("assetsentry").get(0).getBoolean("ismainline"));
    }
}
