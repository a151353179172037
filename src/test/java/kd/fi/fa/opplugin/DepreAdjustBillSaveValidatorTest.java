/*
 * Tests the save and submit checks on depreciation adjustment bills. load builds three real cards,
 * each with a finance card, and splices the bills under test into the same data set. Each test
 * then runs an operation through FaTestData and compares the success ids and the newline-joined
 * messages.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;
import kd.fi.fa.opplugin.changebill.ChangeBillTestData;

class DepreAdjustBillSaveValidatorTest {
    /**
     * Builds one bill as single-quoted JSON-like text with a fixed org, use and period. rows is
     * inserted raw, so callers pass one or more comma-joined row() strings.
     */
    private static String bill(int id, String rows) {
        return "{'id': " + id + ", 'billno': 'T" + id + "', 'org': 771, 'depreuse': 771, 'period': 77602, 'entryentity': [" + rows + "]}";
    }

    private static String row(int card, int before, int after) {
        return "{'realcard': " + card + ", 'bfrdepreamount': " + before + ", 'aftdepreamount': " + after + "}";
    }

    /**
     * Card 77003 is in status CHG, 77004 in READY and 77005 in DEPREADJUST. The replace changes
     * one value inside the first finance card's text, so that card differs from the other two in
     * that field.
     */
    private static void load(String bills) {
        ChangeBillTestData.load("{'fa_card_real': [{'id': 77003, 'number': 'R3', 'masterid': 77003, 'bizstatus': 'CHG'}, {'id': 77004, 'number': 'R4', 'masterid': 77004, 'bizstatus': 'READY'},"
                + "{'id': 77005, 'number': 'R5', 'masterid': 77005, 'bizstatus': 'DEPREADJUST'}], 'fa_card_fin': [" + ChangeBillTestData.fin(77013, 77003).replace("7761", "7762") + ","
                + ChangeBillTestData.fin(77014, 77004) + "," + ChangeBillTestData.fin(77015, 77005) + "]," + bills + "}");
    }

    @Test
    void saveChecksUseCardsAndAmounts() {
        // Only 77501 is expected to pass. The replace strips 77502's depreuse, 77503 uses card
        // 77003 in status CHG, and 77504 lists card 77004 twice, which gives the duplicate message
        // for R4.
        load("'fa_depreadjustbill': [" + bill(77501, row(77002, 10, 12)) + "," + bill(77502, row(77002, 10, 11)).replace("'depreuse': 771, ", "") + ","
                + bill(77503, row(77003, 3, 6)) + "," + bill(77504, row(77004, 10, 9) + "," + row(77004, 10, 8)) + "]");
        OperationResult result = FaTestData.run("save", "fa_depreadjustbill", 77501L, 77502L, 77503L, 77504L);
        assertEquals(Collections.singletonList(77501L), result.getSuccessPkIds());
        assertEquals("折旧用途为空\n分录第1行：卡片存在未完成业务，请完成对应业务后再做折旧调整。\n"
                + "分录第1行：工作量法折旧的卡片不允许做折旧调整，请直接调整当期工作量。\n分录第1行：卡片当期折旧额与调整前折旧额不相等，请重新选择卡片。\n"
                + "资产编码：R4 存在重复值。\n", FaTestData.messages(result));
    }

    @Test
    void submitChecksNetValueUnlessParameterAllowsBelowResidual() {
        // The allow-below-residual parameter is enabled for org 0. Raising depreciation from 10 to
        // 1000 is still expected to fail, because the net amount would turn negative.
        load("'fa_billparam': [{'id': 77591, 'org': 0, 'param': 'allowNetAmountLessNetResidualval', 'value': 'true', 'enable': true}],"
                + "'fa_depreadjustbill': [" + bill(77511, row(77005, 10, 1000)) + "]");
        assertEquals("卡片“R5”的折旧额调整后，净额变为负数。\n", FaTestData.messages(FaTestData.run("submit", "fa_depreadjustbill", 77511L)));
    }
}
