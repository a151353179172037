/*
 * Runs save and refreshsplit on depreciation summaries and checks their totals against the
 * financial cards of the summary's period. Save refuses a total that differs from the card sum
 * unless the ignore_depre_check_amount parameter is on. It checks the values being saved, not the
 * stored ones. refreshsplit rewrites the summary's entries from the cards and the split setups in
 * force. All three tests share the rows loaded once in data.
 */
package kd.fi.fa.opplugin.depresum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.FaTestData;

class DepreSumTest {
    @BeforeAll
    static void data() {
        // The arguments are the financial card id, the real card, endperiod and monthdepre. Every
        // card is in bizperiod 104012.
        String fin = "{'id': %d, 'realcardmasterid': %d, 'org': 104001, 'depreuse': 104002, 'bizperiod': 104012, 'endperiod': %d, 'monthdepre': %d}";
        FaTestData.load("{"
                + "'fa_card_fin': [" + String.format(fin, 104111, 104101, 104013, 100) + "," + String.format(fin, 104112, 104102, 99999999999L, 50)
                + "," + String.format(fin, 104113, 104103, 104012, 70) + "],"
                + "'fa_depresplitsetup': [{'id': 104701, 'status': 'C', 'depreuse': 104002, 'realcard': 104101, 'beginperiod': 104011,"
                + "'endperiod': 99999999999, 'assentry': [{'percent': 30}, {'percent': 70}]}],"
                + "'fa_depre_sum': [{'id': 104801, 'org': 104001, 'depreuse': 104002, 'period': 104012, 'totaldepreamount': 150},"
                + "{'id': 104802, 'org': 104001, 'depreuse': 104002, 'period': 104011, 'totaldepreamount': 10}]}");
    }

    @Test
    void saveChecksTotalAgainstCardsOfPeriodUnlessParameterIgnoresIt() {
        // 104802 is for period 104011, where the cards sum to 0, so its total of 10 is refused.
        // 104801's total of 150 matches.
        OperationResult result = FaTestData.run("save", "fa_depre_sum", 104801L, 104802L);
        assertEquals(Arrays.asList(104801L), result.getSuccessPkIds());
        assertEquals("本期总折旧额10.0000000000与财务卡片本期折旧额汇总0不一致。\n", FaTestData.messages(result));
        // The parameter row has org 0 and names the entity; with it on, the same mismatched total
        // saves.
        FaTestData.load("{'fa_billparam': [{'id': 104031, 'org': 0, 'entity': 'fa_depre_sum', 'param': 'ignore_depre_check_amount', 'value': 'true', 'enable': true}]}");
        assertTrue(FaTestData.run("save", "fa_depre_sum", 104802L).isSuccess());
        // The parameter is switched off again because the other tests share this data.
        FaTestData.load("{'fa_billparam': [{'id': 104031, 'enable': false}]}");
    }

    @Test
    void saveChecksTheTotalsBeingSaved() {
        // 104803 is stored with a total of 5 for period 104013. The saved value of 0 passing shows
        // the cards sum to 0 there.
        FaTestData.load("{'fa_depre_sum': [{'id': 104803, 'org': 104001, 'depreuse': 104002, 'period': 104013, 'totaldepreamount': 5}]}");
        DynamicObject wrong = BusinessDataServiceHelper.loadSingle(104801L, "fa_depre_sum");
        DynamicObject right = BusinessDataServiceHelper.loadSingle(104803L, "fa_depre_sum");
        // The stored 104801 holds the matching 150, but the in-memory 999 is what gets checked,
        // and it fails against 150.
        wrong.set("totaldepreamount", new BigDecimal("999"));
        right.set("totaldepreamount", BigDecimal.ZERO);
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_depre_sum", new DynamicObject[] {wrong, right}, OperateOption.create());
        assertEquals(Arrays.asList(104803L), result.getSuccessPkIds());
        assertEquals("本期总折旧额999与财务卡片本期折旧额汇总150.0000000000不一致。\n", FaTestData.messages(result));
    }

    @Test
    void refreshSplitsEachCardOfPeriodBySetupInForce() {
        // Card 104101's monthly 100 is split by the 30/70 setup into 30 and 70. 104102 keeps 50 as
        // a single row, 104113 gets no row, and the total stays 150.
        assertTrue(FaTestData.run("refreshsplit", "fa_depre_sum", 104801L).isSuccess());
        assertEquals("104101:30.00,104101:70.00,104102:50.00", FaTestData.value("select group_concat(frealcardid || ':' || cast(famount as decimal(10,2))"
                + " order by frealcardid, famount) from t_fa_depre_sumentry where fid = 104801"));
        assertEquals(150L, ((Number) FaTestData.value("select ftotaldepreamount from t_fa_depre_sum where fid = 104801")).longValue());
    }
}
