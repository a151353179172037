/*
 * Tests save and delete on fa_asset_initcard, which act on the financial cards listed in each
 * initial card's finentry. Data is loaded once: org 61001 with the profit-center parameter on,
 * cost center 61009 tied to profit center 61008, books 61010 and 61012 with status A, and book
 * 61011 with status C. Save audits the listed financial cards and fills cost center, profit center
 * and real-card master. Delete removes them, logs a change record and posts to fa_card_mq. It
 * refuses a card whose book has status C or that a clear bill uses.
 */
package kd.fi.fa.opplugin.assetcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MessageQueue;
import kd.fi.fa.FaTestData;

class FaAssetCardInitOpTest {
    @BeforeAll
    static void load() {
        // Initial card 61203 is the only one whose financial card sits in book 61011, and 61204
        // appears in clear bill QL61301. 61206 has two financial cards, in books 61010 and 61012,
        // and 61202 has masterid 0.
        FaTestData.load("{'bos_org': [{'id': 61001}], 'bd_currency': [{'id': 61002}], 'fa_depreuse': [{'id': 61005}],"
                + "'fa_assetcategory': [{'id': 61007}], 'bd_profitcenter': [{'id': 61008, 'org': 61001, 'enable': true}],"
                + "'bos_costcenter': [{'id': 61009, 'profitcenter': 61008}],"
                + "'fa_billparam': [{'id': 61003, 'org': 61001, 'param': 'enable_profit_center', 'value': 'true', 'enable': true}],"
                + "'fa_assetbook': [{'id': 61010, 'masterid': 61010, 'org': 61001, 'depreuse': 61005, 'status': 'A'},"
                + "{'id': 61011, 'masterid': 61011, 'org': 61001, 'depreuse': 61005, 'status': 'C'},"
                + "{'id': 61012, 'masterid': 61012, 'org': 61001, 'depreuse': 61005, 'status': 'A'}],"
                + "'fa_card_fin': [" + fin(61101, 61201, 61010) + fin(61102, 61202, 61010) + fin(61103, 61203, 61011) + fin(61104, 61204, 61010) + fin(61105, 61205, 61010)
                + fin(61106, 61206, 61010) + fin(61107, 61206, 61012) + fin(61108, 61207, 61010) + "],"
                + "'fa_asset_initcard': [" + card(61201, 61201, "'costcentrer': 61009, 'finentry': [{'fincard': 61101}]")
                + card(61202, 0, "'finentry': [{'fincard': 61102}]") + card(61203, 61203, "'finentry': [{'fincard': 61103}]")
                + card(61204, 61204, "'finentry': [{'fincard': 61104}]") + card(61205, 61205, "'finentry': [{'fincard': 61105}]")
                + card(61206, 61206, "'finentry': [{'fincard': 61106}, {'fincard': 61107}]") + card(61207, 61207, "'finentry': [{'fincard': 61108}]") + "],"
                + "'fa_clearbill': [{'id': 61301, 'billno': 'QL61301', 'org': 61001, 'detail_entry': [{'realcard': 61204}]}]}");
    }

    /**
     * Draft (A) financial card text in org 61001 with original value 100. It ends with a comma so
     * that several calls can be joined inside the list.
     */
    private static String fin(long id, long realCard, long book) {
        return "{'id': " + id + ", 'number': 'F" + id + "', 'billstatus': 'A', 'realcard': " + realCard + ", 'org': 61001, 'assetbook': " + book
                + ", 'depreuse': 61005, 'assetcat': 61007, 'basecurrency': 61002, 'originalval': 100},";
    }

    /**
     * Initial card text with the extra fields from more, also ending with a comma.
     */
    private static String card(long id, long masterId, String more) {
        return "{'id': " + id + ", 'number': 'I" + id + "', 'org': 61001, 'assetunit': 61001, 'masterid': " + masterId
                + ", 'assetcat': 61007, 'headusedept': 61001, " + more + "},";
    }

    @Test
    void initSaveAuditsFinCardsWithCostAndProfitCenterUnlessBookEnded() {
        OperationResult result = FaTestData.run("save", "fa_asset_initcard", 61201L, 61202L, 61203L);
        // 61203 is refused because its financial card's book, 61011, has ended initialisation.
        assertEquals(Arrays.asList(61201L, 61202L), result.getSuccessPkIds());
        assertEquals("资产账簿已结束初始化，不能修改或删除初始化卡片。\n", FaTestData.messages(result));
        // Financial card 61101 is audited to C. It takes cost center 61009 from the card's
        // costcentrer, profit center 61008 from that cost center, and master 61201 from the card's
        // masterid.
        assertEquals("C|61009|61008|61201", FaTestData.value("select fbillstatus || '|' || ffincostcenterid || '|' || fprofitcenterid"
                + " || '|' || frealcardmasterid from t_fa_card_fin where fid = 61101"));
        // Card 61202's masterid is 0, so the card's own id, 61202, becomes the master.
        assertEquals(61202L, FaTestData.value("select frealcardmasterid from t_fa_card_fin where fid = 61102"));
    }

    @Test
    void initDeleteRemovesFinCardsUnlessBookEnabledOrLaterBusiness() {
        // 61205's book has status A, 61203's book has status C, and 61204's card is in clear bill
        // QL61301.
        OperationResult result = FaTestData.run("delete", "fa_asset_initcard", 61205L, 61203L, 61204L);
        assertEquals(Arrays.asList(61205L), result.getSuccessPkIds());
        // 61203 draws both the first and the third message, as the next test shows when it is the
        // only card refused.
        assertEquals("资产账簿已经启用，不允许删除。\n选择的卡片存在后续业务“QL61301”，无法删除。\n"
                + "资产账簿已结束初始化，不能修改或删除初始化卡片。\n", FaTestData.messages(result));
        // The deleted card's financial card is gone, and one change record logs it.
        assertEquals(0L, FaTestData.value("select count(*) from t_fa_card_fin where fid = 61105"));
        assertEquals(1L, FaTestData.value("select count(*) from t_fa_card_chg_record where ffincardid = 61105"));
        // The queue message carries the deleted financial card's id in brackets.
        assertTrue(MessageQueue.messages("fa_card_mq").stream().anyMatch(m -> m.toString().contains("[61105]")));
    }

    @Test
    void initDeleteRejectsOnlyTheCardWhoseFinCardFailsWhenAnEarlierCardHasSeveralFinCards() {
        // 61206 comes first with two financial cards, and the refusal of 61203 in the middle must
        // not spill over to 61206 or to 61207.
        OperationResult result = FaTestData.run("delete", "fa_asset_initcard", 61206L, 61203L, 61207L);
        assertEquals(Arrays.asList(61206L, 61207L), result.getSuccessPkIds());
        // Both messages belong to 61203.
        assertEquals("资产账簿已经启用，不允许删除。\n资产账簿已结束初始化，不能修改或删除初始化卡片。\n", FaTestData.messages(result));
    }
}
