/*
 * Runs submit on clearing applications and checks their dates and quantities against the main book
 * and the cards. The book is in period February 2026 and started in January. Card C2 has two
 * financial cards, and C3 is accounted in March. Bill 70631 is valid, 70632 breaks a different
 * rule on each row, and 70633 has both a date before the book's start and a zero quantity.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaClearApplyBillSubmitValidatorTest {
    @Test
    void checksDatesAgainstBookAndCardsAndQuantities() {
        // C1 holds 1 unit, C2 holds 5 and C3 holds 2. C2's later financial card (2026-02-05) is
        // what makes 70632's date of 2026-02-03 too early; 70631's date of 2026-02-15 passes.
        FaTestData.load("{'bd_period': [{'id': 70601, 'periodtype': 706, 'begindate': '2026-01-01', 'enddate': '2026-01-31'},"
                + "{'id': 70602, 'periodtype': 706, 'begindate': '2026-02-01', 'enddate': '2026-02-28'}],"
                + "'fa_assetbook': [{'id': 706, 'org': 706, 'ismainbook': true, 'periodtype': 706, 'startperiod': 70601, 'curperiod': 70602}],"
                + "'fa_card_real': [{'id': 70611, 'number': 'C1', 'assetamount': 1}, {'id': 70612, 'number': 'C2', 'assetamount': 5}, {'id': 70613, 'number': 'C3', 'assetamount': 2}],"
                + "'fa_card_fin': [{'id': 70621, 'realcardmasterid': 70611, 'finaccountdate': '2026-01-10'},"
                + "{'id': 70622, 'realcardmasterid': 70612, 'finaccountdate': '2026-01-05'}, {'id': 70624, 'realcardmasterid': 70612, 'finaccountdate': '2026-02-05'},"
                + "{'id': 70623, 'realcardmasterid': 70613, 'finaccountdate': '2026-03-20'}],"
                + "'fa_clearapplybill': [{'id': 70631, 'org': 706, 'cleardate': '2026-02-15', 'clrapplybill_entry': [{'realcard': 70611, 'clearqty': 1}, {'realcard': 70612, 'clearqty': 5}]},"
                + "{'id': 70632, 'org': 706, 'cleardate': '2026-02-03', 'clrapplybill_entry': [{'realcard': 70612, 'clearqty': 6}, {'realcard': 70611, 'clearqty': 0.5}, {'realcard': 70613, 'clearqty': 1}]},"
                + "{'id': 70633, 'org': 706, 'cleardate': '2025-12-01', 'clrapplybill_entry': [{'realcard': 70612, 'clearqty': 0}]}]}");
        // In 70632, row 1 asks 6 units of C2, which has 5, and is also dated before its February 5
        // account date. Row 2 asks 0.5 of C1. Row 3 is on C3, accounted in March. 70631 clears all
        // 5 units of C2, so a quantity equal to the asset amount is allowed.
        OperationResult result = FaTestData.run("submit", "fa_clearapplybill", 70631L, 70632L, 70633L);
        assertEquals(Collections.singletonList(70631L), result.getSuccessPkIds());
        assertEquals("第1行，申请日期不能早于卡片的记账日期。\n第1行，清理数量不能大于资产数量。\n"
                + "第2行，资产已做变更或拆分业务，需要重新提交清理申请。\n"
                + "第3行，存在后续业务或者是未来期间入账的卡片，不可做当前业务。\n"
                + "请按要求填写“申请日期”。\n第1行，清理数量应大于0。\n", FaTestData.messages(result));
    }
}
