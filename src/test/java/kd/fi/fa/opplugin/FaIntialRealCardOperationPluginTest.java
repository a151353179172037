/*
 * Exercises the save and delete operations on fa_initcard_real against one data set that is loaded
 * once for both tests. Save must stamp status C on the card that passes. It must refuse a card
 * whose org's asset book has ended initialisation, one that already has a financial card, one
 * listed in a clear-apply bill, and one that uses a disabled product line. Delete must keep a card
 * that an initial financial card points at.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaIntialRealCardOperationPluginTest {
    @BeforeAll
    static void load() {
        // Card 51101 is the clean case. 51102 uses disabled product line PL2, and 51103 belongs to
        // org 51002, whose book has status C. 51104 is the realcard of financial card 51201, 51105
        // appears in clear-apply bill QL1, and 51106 has no ties, for the delete test.
        FaTestData.load("{'bos_org': [{'id': 51001}, {'id': 51002}],"
                + "'bd_productline': [{'id': 51011, 'number': 'PL1', 'createorg': 51001, 'enable': true}, {'id': 51012, 'number': 'PL2', 'createorg': 51001, 'enable': false}],"
                + "'fa_depreuse': [{'id': 51021, 'taxdepre': false}],"
                + "'fa_assetbook': [{'id': 51031, 'org': 51002, 'depreuse': 51021, 'status': 'C'}],"
                + "'fa_initcard_real': [{'id': 51101, 'number': 'R1', 'org': 51001, 'assetunit': 51001, 'productline': 51011, 'billstatus': 'A'},"
                + "{'id': 51102, 'number': 'R2', 'org': 51001, 'assetunit': 51001, 'productline': 51012},"
                + "{'id': 51103, 'number': 'R3', 'org': 51002, 'assetunit': 51002},"
                + "{'id': 51104, 'number': 'R4', 'org': 51001, 'assetunit': 51001},"
                + "{'id': 51105, 'number': 'R5', 'org': 51001, 'assetunit': 51001},"
                + "{'id': 51106, 'number': 'R6', 'org': 51001, 'assetunit': 51001}],"
                + "'fa_card_fin': [{'id': 51201, 'realcard': 51104}],"
                + "'fa_clearapplybill': [{'id': 51301, 'billno': 'QL1', 'clrapplybill_entry': [{'realcard': 51105}]}]}");
    }

    @Test
    void saveSetsStatusCAndRejectsEndedBookFinCardClearApplyAndDisabledProductLine() {
        // 51106 is left out here, so the delete test can still remove it.
        OperationResult result = FaTestData.run("save", "fa_initcard_real", 51101L, 51102L, 51103L, 51104L, 51105L);
        assertEquals(Collections.singletonList(51101L), result.getSuccessPkIds());
        // Card 51101 was loaded with status A, so the C here is set by save.
        assertEquals("C", FaTestData.value("select fbillstatus from t_fa_card_real where fid = 51101"));
        // The messages do not follow the order of card ids: the ended book (51103) comes first,
        // then the financial card (51104), the clear-apply bill (51105) and the product line
        // (51102).
        assertEquals("对应账簿已结束初始化，不能操作。\n已生成财务卡片，不可以修改。\n"
                + "初始化实物卡片“R5”已在清理申请单“QL1”中，不能修改或删除。\n产品线“PL2”不在可用范围内，操作失败。\n", FaTestData.messages(result));
    }

    @Test
    void deleteKeepsCardsWithInitialFinCard() {
        // 51104 is refused because financial card 51201 still refers to it.
        OperationResult result = FaTestData.run("delete", "fa_initcard_real", 51104L, 51106L);
        assertEquals(Arrays.asList(51106L), result.getSuccessPkIds());
        assertEquals("存在下游初始化财务卡片，不允许手工删除。\n", FaTestData.messages(result));
        // A count of 1 over both ids shows that 51104 is still stored and 51106 is removed.
        assertEquals(1L, FaTestData.value("select count(*) from t_fa_card_real where fid in (51104, 51106)"));
    }
}
