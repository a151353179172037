/*
 * Runs unaudit on audited change bills and checks each refusal: the source type, an after-value
 * that no longer matches the card, a later bill on the same card, a card that is not READY, and a
 * depreciation summary with a voucher in a later period. bill builds a status-C bill dated
 * 2026-02-20 on one card pair, where the financial card id is the real id plus 10.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;
import kd.fi.fa.opplugin.changebill.ChangeBillTestData;

class FaChangeBillUnAuditValidatorTest {
    /**
     * With real 77002 the financial card is 77012, and the real card appears as both realcard and
     * aftrealcard.
     */
    private static String bill(int id, String source, int real, String field, String after) {
        return "{'id': " + id + ", 'billstatus': 'C', 'org': 771, 'changedate': '2026-02-20', 'sourcetype': '" + source + "', 'realentry': [{'realcard': " + real
                + ", 'aftrealcard': " + real + "}], 'fieldentry': [{'field': 'fa_card_fin." + field + "', 'aftervalue': '" + after + "', 'realcard1': " + real
                + ", 'fincard1': " + (real + 10) + ", 'depreuse1': 771, 'isadjustdepre1': true, 'bizdate1': '2026-02-01'}]}";
    }

    @Test
    void unauditChecksSourceLaterBusinessAndCardValues() {
        // 77401's after-value 1000 equals the card's original value, so it unaudits. 77402 has
        // sourcetype '1'. 77403 is refused by the card-value check. 77404 (March 10) is refused
        // because 77405, dated March 20 with billno L5, is on the same card; 77405 is loaded but
        // not unaudited.
        ChangeBillTestData.load("{'fa_change_dept': [" + bill(77401, "", 77002, "originalval", "1000") + "," + bill(77402, "1", 77002, "originalval", "1000") + ","
                + bill(77403, "", 77002, "accumdepre", "100") + "," + bill(77404, "", 77001, "originalval", "1000").replace("02-20", "03-10") + ","
                + bill(77405, "", 77001, "originalval", "1000").replace("02-20", "03-20").replace("'id'", "'billno': 'L5', 'id'") + "]}");
        OperationResult result = FaTestData.run("unaudit", "fa_change_dept", 77401L, 77402L, 77403L, 77404L);
        assertEquals(Collections.singletonList(77401L), result.getSuccessPkIds());
        assertEquals("变更单反审核失败，人人资产端生成的变更单不允许反审核。\n"
                + "资产编码“R2”属性“accumdepre”变更后值：100与卡片中的值：100.0000000000不一致，请核对是否做了其他业务。\n"
                + "选择的卡片存在后续业务“L5”，无法反审核。\n", FaTestData.messages(result));
    }

    @Test
    void unauditNeedsReadyCardsAndNoLaterDepreciationVoucher() {
        // The summary is for period 77603, after the book's current 77602, and its tracker row
        // carries voucher 1.
        ChangeBillTestData.load("{'fa_depre_sum': [{'id': 77491, 'org': 771, 'depreuse': 771, 'period': 77603}],"
                + "'ai_daptracker': [{'id': 77491, 'billtype': 'fa_depre_sum', 'sourcebillid': 77491, 'voucherid': 1}],"
                + "'fa_change_dept': [" + bill(77411, "", 77002, "originalval", "1000") + "]}");
        // Setting card 77002 to CHG adds the unfinished-business refusal, and the same bill also
        // gets the voucher message.
        kd.bos.db.DB.execute(null, "update t_fa_card_real set fbizstatus = 'CHG' where fid = 77002", new Object[0]);
        assertEquals("资产编码“R2”存在未完成业务，不允许反审核，请执行完未完成业务后再试。\n后续期间折旧汇总已生成凭证，操作失败。\n",
                FaTestData.messages(FaTestData.run("unaudit", "fa_change_dept", 77411L)));
    }
}
