/*
 * Tests save, submit and unaudit of fa_asset_card and what each does to the financial cards in its
 * finentry. Data is loaded once: book 60010 of org 60001 at current period 60003, org 60012 with
 * split.currentperiod.enable on, and org 60014 with enable_profit_center on. Whitelist row 60401
 * is loaded for financial card 60104. Save fills and links the financial cards, submit sets them
 * to B after value and profit-center checks, and unaudit reopens cards that are in the book's
 * current period.
 */
package kd.fi.fa.opplugin.assetcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaAssetCardOpTest {
    @BeforeAll
    static void load() {
        // Financial card 60103 names real card 60201 under depreciation use 60006, and 60105 is in
        // period 60004. 60106 carries profit center 60008, and 60104 has two source links, to
        // 60299 and to 60204. Profit center 60009 of org 60014 is not enabled, and cost center
        // 60015 points at it.
        FaTestData.load("{'bos_org': [{'id': 60001}, {'id': 60012}, {'id': 60014}], 'bd_currency': [{'id': 60002}],"
                + "'bd_period': [{'id': 60003}, {'id': 60004}], 'fa_depreuse': [{'id': 60005}, {'id': 60006}],"
                + "'fa_assetcategory': [{'id': 60007}], 'bd_profitcenter': [{'id': 60008, 'org': 60001, 'enable': true}, {'id': 60009, 'org': 60014}],"
                + "'bos_costcenter': [{'id': 60015, 'profitcenter': 60009}],"
                + "'fa_assetbook': [{'id': 60010, 'org': 60001, 'depreuse': 60005, 'status': 'C', 'curperiod': 60003}],"
                + "'fa_card_fin': [" + fin(60101, 60201, "'originalval': 1000, 'accumdepre': 100, 'decval': 50")
                + fin(60102, 60202, "'originalval': 300, 'accumdepre': 400") + fin(60103, 60201, "'depreuse': 60006")
                + fin(60104, 60204, "'originaldata': true, 'realcardmasterid': 60204, 'billhead_lk': [{'id': 60301, 'billhead_lk_sbillid': 60299}, {'id': 60302, 'billhead_lk_sbillid': 60204}]")
                + fin(60105, 60205, "'bizperiod': 60004") + fin(60106, 60206, "'profitcenter': 60008") + fin(60107, 60207, "'org': 60012, 'period': 60003") + fin(60108, 60208, "'org': 60014") + "],"
                + "'fa_asset_card': [" + card(60201, "'finentry': [{'fincard': 60101, 'fin_calpreresidualval': true}]")
                + card(60202, "'finentry': [{'fincard': 60102}]") + card(60203, "'finentry': [{'fincard': 60103}]")
                + card(60204, "'finentry': [{'fincard': 60104, 'originalfincard': 60104}]")
                + card(60205, "'finentry': [{'fincard': 60105, 'originalfincard': 60105}]")
                + card(60206, "'mergedcard': true, 'finentry': [{'fincard': 60106}]") + card(60207, "'org': 60012, 'finentry': [{'fincard': 60107}]")
                + card(60208, "'org': 60014, 'costcentrer': 60015, 'finentry': [{'fincard': 60108}]") + "],"
                + "'fa_billparam': [{'id': 60013, 'org': 60012, 'param': 'split.currentperiod.enable', 'value': 'true', 'enable': true},"
                + "{'id': 60016, 'org': 60014, 'param': 'enable_profit_center', 'value': 'true', 'enable': true}],"
                + "'fa_intelli_whitelist': [{'id': 60401, 'billid': 60104, 'entityname': 'fa_card_fin'}]}");
    }

    /**
     * Audited (C) financial card text in book 60010 at period 60003. more follows the fixed
     * fields, and the text ends with a comma for joining.
     */
    private static String fin(long id, long realCard, String more) {
        return "{'id': " + id + ", 'number': 'F" + id + "', 'billstatus': 'C', 'realcard': " + realCard + ", 'org': 60001, 'assetbook': 60010,"
                + " 'depreuse': 60005, 'bizperiod': 60003, 'basecurrency': 60002, 'auditor': 1, " + more + "},";
    }

    /**
     * Asset card text whose number, billno and masterid are built from the id, for example A60201,
     * B60201 and 60201.
     */
    private static String card(long id, String more) {
        return "{'id': " + id + ", 'number': 'A" + id + "', 'billno': 'B" + id + "', 'org': 60001, 'assetunit': 60001, 'masterid': " + id
                + ", 'assetcat': 60007, 'headusedept': 60001, " + more + "},";
    }

    @Test
    void saveFillsFinCardsFromAssetCardAndLinksThem() {
        OperationResult result = FaTestData.run("save", "fa_asset_card", 60201L, 60203L);
        assertEquals(Arrays.asList(60201L), result.getSuccessPkIds());
        // 60203's financial card F60103 names real card 60201, not 60203, so 60203 is refused.
        assertEquals("财务卡片“F60103”不属于该资产卡片或其核算组织。\n", FaTestData.messages(result));
        // Financial card 60101 takes the asset card's number, billno and category, the finentry's
        // fin_calpreresidualval, and the card's id as master.
        assertEquals("A60201|B60201|60007|1|60201", FaTestData.value("select fnumber || '|' || fbillno || '|' || fassetcatid"
                + " || '|' || fcalpreresidualval || '|' || frealcardmasterid from t_fa_card_fin where fid = 60101"));
        // Net amount is original value minus accumulated depreciation minus decval: 1000 - 100 -
        // 50 = 850.
        assertEquals(0, new BigDecimal("850").compareTo((BigDecimal) FaTestData.value("select fnetamount from t_fa_card_fin where fid = 60101")));
        // Save links the financial card to its asset card in its link table.
        assertEquals(60201L, FaTestData.value("select fsbillid from t_fa_card_fin_lk where fid = 60101"));
        // The bill tracker records the same link.
        assertEquals(60201L, FaTestData.value("select fsbillid from t_botp_billtracker where ftbillid = 60101"));
    }

    @Test
    void submitSetsFinCardsToBAndChecksValuesAndProfitCenter() {
        OperationResult result = FaTestData.run("submit", "fa_asset_card", 60201L, 60202L, 60206L, 60207L, 60208L);
        // 60202 fails because accumulated depreciation 400 is above original value 300. 60206
        // fails because it carries profit center 60008 in org 60001, where the parameter is off.
        assertEquals(Arrays.asList(60201L, 60207L, 60208L), result.getSuccessPkIds());
        assertEquals("累计折旧不能大于原值。\n当前组织未开启利润中心系统参数，不允许填写利润中心。\n", FaTestData.messages(result));
        // The monthly original-value change takes the full 1000.
        assertEquals("B|1000.0000000000", FaTestData.value("select fbillstatus || '|' || fmonthorigvalchg from t_fa_card_fin where fid = 60101"));
        // The refused 60202 stays at C.
        assertEquals("C", FaTestData.value("select fbillstatus from t_fa_card_fin where fid = 60102"));
        // 60107, in org 60012 with the split parameter on, is submitted with isneeddepre 0,
        // originaldata 1 and end period 60003.
        assertEquals("B|0|1|60003", FaTestData.value("select fbillstatus || '|' || fisneeddepre || '|' || foriginaldata || '|' || fendperiodid"
                + " from t_fa_card_fin where fid = 60107"));
        // org 60014 has no enabled profit center: its cost center's disabled one is dropped
        assertEquals("B|0", FaTestData.value("select fbillstatus || '|' || fprofitcenterid from t_fa_card_fin where fid = 60108"));
    }

    @Test
    void unauditReopensFinCardsOfCurrentPeriodAndDropsOtherLinks() {
        OperationResult result = FaTestData.run("unaudit", "fa_asset_card", 60204L, 60205L);
        // 60205's financial card is in period 60004 while the book is at 60003, so it is refused.
        assertEquals(Arrays.asList(60204L), result.getSuccessPkIds());
        assertEquals("财务卡片不在账簿当前期间，不能反审核。\n", FaTestData.messages(result));
        // 60104 goes back to draft A and loses its auditor.
        assertEquals("A|0", FaTestData.value("select fbillstatus || '|' || fauditorid from t_fa_card_fin where fid = 60104"));
        // Only the link to its own asset card, 60204, remains; the link to 60299 is dropped.
        assertEquals("60204", FaTestData.value("select listagg(fsbillid) from t_fa_card_fin_lk where fid = 60104"));
        // One change record is written, with source fa_asset_card.
        assertEquals(1L, FaTestData.value("select count(*) from t_fa_card_chg_record where ffincardid = 60104 and fsourceentity = 'fa_asset_card'"));
        // Its whitelist row, 60401, is removed.
        assertEquals(0L, FaTestData.value("select count(*) from t_fa_intelli_whitelist where fbillid = 60104"));
    }
}
