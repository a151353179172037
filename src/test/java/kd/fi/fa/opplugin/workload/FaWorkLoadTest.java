/*
 * Exercises the save, audit and unaudit checks of workload bills. The @BeforeAll data builds four
 * financial cards from one template: total workload 1000, depredamount 300 and addidepreamount 50.
 * The cards differ in method, depreciation flag and real card. 105101 uses method type '5' and
 * 105102 type '1'. 105103 does not depreciate, and 105104 belongs to real card W4, whose bizstatus
 * is DELETE. The book's current period is 105012 and its mxcloseperiod is 105011. Bills 105201 to
 * 105203 are saved together, and the audited bills 105204 to 105206 serve the unaudit cases.
 */
package kd.fi.fa.opplugin.workload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MessageQueue;
import kd.fi.fa.FaTestData;

class FaWorkLoadTest {
    @BeforeAll
    static void data() {
        // String.format templates: %b fills isdepre, and each financial card gets an endperiod far
        // beyond any period id used here.
        String fin = "{'id': %d, 'realcardmasterid': %d, 'org': 105001, 'depreuse': 105002, 'depremethod': %d, 'isdepre': %b,"
                + "'preusingamount': 1000, 'depredamount': 300, 'addidepreamount': 50, 'bizperiod': %d, 'endperiod': 99999999999}";
        String bill = "{'id': %d, 'billstatus': '%s', 'org': 105001, 'depreuse': 105002, 'period': %d, 'realcard': %d, 'workloadentry': [%s]}";
        // Bill 105202 holds six rows, each breaking one rule in the order of the expected
        // messages. Bill 105203 has period 0. Bill 105204 is an audited current-period bill for
        // card 105104.
        FaTestData.load("{'bd_period': [{'id': 105012, 'enddate': '2026-02-28'}],"
                + "'fa_assetbook': [{'id': 105021, 'org': 105001, 'depreuse': 105002, 'curperiod': 105012, 'mxcloseperiod': 105011, 'ismainbook': true}],"
                + "'fa_depremethod': [{'id': 105051, 'type': '5'}, {'id': 105052, 'type': '1'}],"
                + "'fa_card_real': [{'id': 105104, 'number': 'W4', 'bizstatus': 'DELETE'}],"
                + "'fa_card_fin': [" + String.format(fin, 105111, 105101, 105051, true, 105012) + "," + String.format(fin, 105112, 105102, 105052, true, 105011)
                + "," + String.format(fin, 105113, 105103, 105051, false, 105011) + "," + String.format(fin, 105114, 105104, 105051, true, 105011) + "],"
                + "'fa_workload': [" + String.format(bill, 105201, "A", 105012, 0, "{'realcard': 105101, 'workload': 750}")
                + "," + String.format(bill, 105202, "A", 105012, 0, "{'realcard': 105101, 'workload': 751}, {'realcard': 105101, 'workload': -251},"
                + "{'realcard': 105102, 'workload': 1}, {'realcard': 105103, 'workload': 1}, {'realcard': 105104, 'workload': 1}, {'realcard': 105101, 'workload': 1.5}")
                + "," + String.format(bill, 105203, "A", 0, 0, "") + "," + String.format(bill, 105204, "C", 105012, 105104, "")
                + "," + String.format(bill, 105205, "C", 105011, 105102, "") + "," + String.format(bill, 105206, "C", 105012, 105103, "") + "]}");
    }

    @Test
    void batchSaveChecksEachRowAgainstItsFinancialCard() {
        // Bill 105201 with 750 must pass, while rows 1 and 2 of 105202, with 751 and -251, fail.
        // Against a total of 1000, this places the opening accumulated workload the checks use at
        // 250 for whole numbers: 750+250=1000, 751+250=1001 and -251+250=-1. Row 5's card already
        // has audited bill 105204 in the current period. The last line is bill 105203's missing
        // period.
        assertEquals("分录第1行，本期工作量 + 期初累计工作量，不能超过预计总工作量。\n分录第2行：本期工作量+期初累计工作量，不能小于0。\n"
                + "分录第3行：卡片的折旧方法不是工作量法。\n分录第4行：卡片不参与计提折旧，不能维护本期工作量。\n"
                + "分录第5行：卡片在本资产账簿所在期间内已维护工作量。\n分录第6行：卡片的本期工作量必须是整数。\n请填写“期间”。\n",
                FaTestData.messages(FaTestData.run("save", "fa_workload", 105201L, 105202L, 105203L)));
    }

    @Test
    void auditSendsBillsToCardQueue() {
        assertTrue(FaTestData.run("audit", "fa_workload", 105201L).isSuccess());
        // The queue text is matched exactly, so key order and the form of the id list are part of
        // the expectation.
        assertTrue(MessageQueue.messages("fa_card_mq").contains("{\"busytype\":\"CARD\",\"entity\":\"fa_workload\",\"operation\":\"audit\",\"ids\":[105201]}"));
    }

    @Test
    void unauditOnlyCurrentPeriodOfNotClearedCardWithoutVoucher() {
        // 105205 lies in period 105011 rather than the current one, and 105204's card W4 is fully
        // cleared, so only 105206 passes.
        OperationResult result = FaTestData.run("unaudit", "fa_workload", 105204L, 105205L, 105206L);
        assertEquals(Arrays.asList(105206L), result.getSuccessPkIds());
        assertEquals("只能反审核资产账簿当前期间的工作量。\n“W4”反审核失败，卡片已完全清理。\n", FaTestData.messages(result));
        // A voucher on the current period's depreciation summary makes the still-audited 105204
        // fail again. This time it reports only the voucher line, not the cleared-card line.
        FaTestData.load("{'fa_depre_sum': [{'id': 105801, 'org': 105001, 'depreuse': 105002, 'period': 105012}],"
                + "'ai_daptracker': [{'id': 105901, 'billtype': 'fa_depre_sum', 'sourcebillid': 105801, 'voucherid': 1}]}");
        assertEquals("工作量所在期间的折旧汇总已生成凭证，不允许反审核。\n", FaTestData.messages(FaTestData.run("unaudit", "fa_workload", 105204L)));
    }
}
