/*
 * Runs save on a batch of change bills and checks that each save check refuses only its own bill,
 * with its own message, while a valid bill goes through. bill builds a bill of the given change
 * type, with one fieldentry on cards 77001/77011 and no status or date. Both tests rely on the org
 * relation, profit center and parameters that ChangeBillTestData sets up for org 771.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;
import kd.fi.fa.opplugin.changebill.ChangeBillTestData;

class FaChangeBillSaveValidatorsTest {
    private static String bill(int id, int type, String field, String before, String after) {
        return "{'id': " + id + ", 'org': 771, 'changetype': " + type + ", 'fieldentry': [{'field': '" + field + "', 'beforevalue': '" + before
                + "', 'aftervalue': '" + after + "', 'realcard1': 77001, 'fincard1': 77011, 'depreuse1': 771}]}";
    }

    @Test
    void saveRunsEveryCheckOnItsBills() {
        // 77101 moves the asset org to 772, which the fixture's relation allows, and 77102 to 773,
        // which it does not. 77103 and 77104 pick a cost center and a profit center not set up for
        // the org. 77105 changes the real card's category to 7752. 77106 clears assetname through
        // its main entry row.
        ChangeBillTestData.load("{'fa_change_dept': [" + bill(77101, 7701, "fa_card_real.assetunit", "771", "772") + ","
                + bill(77102, 7701, "fa_card_real.assetunit", "771", "773") + "," + bill(77103, 7702, "fa_card_real.costcentrer", "7781", "7782") + ","
                + bill(77104, 7702, "fa_card_fin.profitcenter", "0", "7792") + "," + bill(77105, 7702, "fa_card_real.assetcat", "7751", "7752") + ","
                + "{'id': 77106, 'org': 771, 'changeitem': [7713], 'main_changebillentry': [{'m_fincard': 77011, 'm_aft_assetname': ''}]}]}");
        OperationResult result = FaTestData.run("save", "fa_change_dept", 77101L, 77102L, 77103L, 77104L, 77105L, 77106L);
        assertEquals(Collections.singletonList(77101L), result.getSuccessPkIds());
        // The messages do not follow bill order: 77105's category message comes after 77106's
        // empty-field message.
        assertEquals("变更后资产组织不在核算组织的委托范围内，请检查“业务单元间协作”。\n"
                + "资产编码“R1”，折旧用途“U1”，变更后成本中心不在可选范围内，请重新选择。\n"
                + "资产编码“R1”，折旧用途“U1”，变更后利润中心不在可选范围内，请重新选择。\n"
                + "“主要信息”存在必录字段“资产名称”变更为空，所在行号：1。\n"
                + "参数“允许资产类别与资产类别（财务）不一致”未开启，资产类别与资产类别（财务）必须保持一致。\n", FaTestData.messages(result));
    }

    @Test
    void blankProfitCenterIsEmpty() {
        // 77111 blanks the profit center in org 771, where enable_profit_center is on, so it is
        // refused. 77112 does the same in org 773, which has no such parameter row, and saves.
        ChangeBillTestData.load("{'fa_change_dept': [" + bill(77111, 7702, "fa_card_fin.profitcenter", "7791", "") + ","
                + bill(77112, 7702, "fa_card_fin.profitcenter", "0", "").replace("'org': 771", "'org': 773") + "]}");
        OperationResult result = FaTestData.run("save", "fa_change_dept", 77111L, 77112L);
        assertEquals(Collections.singletonList(77112L), result.getSuccessPkIds());
        assertEquals("当前组织已启用利润中心系统参数，利润中心字段必录。\n", FaTestData.messages(result));
    }
}
