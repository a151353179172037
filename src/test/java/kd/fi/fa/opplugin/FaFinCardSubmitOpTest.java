/*
 * Runs the submit operation of fa_card_fin over four financial cards seeded with profit-center,
 * period, depreciation and real-card data. It checks which cards pass, the refusal messages, and
 * the columns submit writes on the one card that passes. Data is seeded with FaTestData.load, the
 * operation runs through FaTestData.run, and results are read back by SQL through
 * FaTestData.value.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaFinCardSubmitOpTest {
    @Test
    void submitFillsValuesAndProfitCenterAndRejectsAmountsLifeAndMissingProfitCenter() {
        // Fields shared by the three depreciating cards, spliced into each card's text; the text
        // ends in a comma and space so each card's own fields can follow.
        String fin = "'depreuse': 53021, 'assetbook': 53032, 'assetcat': 53061, 'bizperiod': 53072, 'isdepre': true, ";
        // Org 53003 has its own profit center 53501 and, like org 53002, has enable_profit_center
        // switched on; org 53001 has neither. Card 53211 is meant to pass, with accumulated
        // depreciation 100 under original value 1000 and org 53003's profit center to take. Card
        // 53218 carries 150 against 100 and no depreciation method. Card 53219 already has a
        // depreciated amount of 3. Card 53220 is in org 53002, which has the parameter on, but it
        // has no profit center.
        FaTestData.load("{'bd_profitcenter': [{'id': 53501, 'org': 53003, 'enable': true}],"
                + "'bos_org': [{'id': 53001}, {'id': 53002}, {'id': 53003, 'profitcenter': 53501}],"
                + "'fa_billparam': [{'id': 53401, 'org': 53002, 'param': 'enable_profit_center', 'value': 'true', 'enable': true},"
                + "{'id': 53402, 'org': 53003, 'param': 'enable_profit_center', 'value': 'true', 'enable': true}],"
                + "'bd_period': [{'id': 53071, 'periodtype': 53081, 'begindate': '2026-01-01', 'enddate': '2026-01-31'},"
                + "{'id': 53072, 'periodtype': 53081, 'begindate': '2026-02-01', 'enddate': '2026-02-28'}],"
                + "'fa_depreuse': [{'id': 53021}], 'fa_assetcategory': [{'id': 53061, 'longnumber': '53'}],"
                + "'fa_depremethod': [{'id': 53091, 'type': '1'}], 'fa_deprerule': [{'id': 2395830650767931392}],"
                + "'fa_depresystem': [{'id': 53051, 'assetpolicy_entry': [{'assetcat': 53061}]}],"
                + "'fa_assetbook': [{'id': 53032, 'depresystem': 53051, 'periodtype': 53081}],"
                + "'fa_card_real': [{'id': 53111, 'masterid': 53111}, {'id': 53119, 'sourceflag': 'ADD'}],"
                + "'fa_card_fin': [{'id': 53211, 'org': 53003, 'realcard': 53111, " + fin + "'depremethod': 53091, 'originalval': 1000, 'accumdepre': 100, 'preusingamount': 60},"
                + "{'id': 53218, 'org': 53001, " + fin + "'originalval': 100, 'accumdepre': 150},"
                + "{'id': 53219, 'org': 53001, 'realcard': 53119, " + fin + "'depremethod': 53091, 'adddeprerule': 2395830650767931392,"
                + "'capitdate': '2026-01-15', 'finaccountdate': '2026-02-10', 'depredamount': 3, 'originalval': 900, 'accumdepre': 30},"
                + "{'id': 53220, 'org': 53002, 'originalval': 700}]}");
        // All four cards go in one run, so the refused cards must not stop 53211 from passing.
        OperationResult result = FaTestData.run("submit", "fa_card_fin", 53211L, 53218L, 53219L, 53220L);
        assertEquals(Arrays.asList(53211L), result.getSuccessPkIds());
        // The messages come one per line. The life message reports a theoretical maximum of 1,
        // derived from the capitalisation date and the add-time depreciation rule, and card
        // 53219's depreciated amount of 3 exceeds it.
        assertEquals("累计折旧不能大于原值。\n请输入折旧方法。\n“已折旧寿命”超过“资本化日期”和“新增时折旧规则”计算的理论最大可折旧寿命：1。\n"
                + "当前组织已启用利润中心系统参数，利润中心字段必录。\n", FaTestData.messages(result));
        // Submit moves the passing card to status B.
        assertEquals("B", FaTestData.value("select fbillstatus from t_fa_card_fin where fid = 53211"));
        // Net worth is original value minus accumulated depreciation, 1000 - 100 = 900;
        // preusingamount 60 does not enter it.
        assertEquals(new BigDecimal("900.0000000000"), FaTestData.value("select fnetworth from t_fa_card_fin where fid = 53211"));
        // The year's original-value change takes the full original value, 1000.
        assertEquals(new BigDecimal("1000.0000000000"), FaTestData.value("select fyearorigvalchg from t_fa_card_fin where fid = 53211"));
        // The master id is copied from the masterid of real card 53111, which the card points at.
        assertEquals(53111L, FaTestData.value("select frealcardmasterid from t_fa_card_fin where fid = 53211"));
        // The profit center, left empty on the card, is filled from org 53003's profitcenter,
        // 53501.
        assertEquals(53501L, FaTestData.value("select fprofitcenterid from t_fa_card_fin where fid = 53211"));
    }
}
