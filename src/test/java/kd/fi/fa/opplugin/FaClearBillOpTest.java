/*
 * Tests the save, submit and audit operations of asset clear bills. base loads, once for the
 * class, two orgs, periods P11 and P12, a normal and a tax use, a depreciation system that maps
 * category 80401 to clear rule 80301, and three books. Each test adds its own cards with card()
 * and bills with bill(), using k and id values no other test uses, since all tests share one data
 * set. Results are checked through success ids, joined messages, SQL reads and the fa_bill_mq
 * queue.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MessageQueue;
import kd.fi.fa.FaTestData;

class FaClearBillOpTest {

    @BeforeAll
    static void base() {
        // Books 80701 and 80703 are the main books of orgs 80001 and 80002, and 80702 is org
        // 80001's tax-use book. All three are in status C with current period 80102, which is P12.
        FaTestData.load("{'bos_org': [{'id': 80001, 'name': 'O1'}, {'id': 80002, 'name': 'O2'}],"
                + "'bd_period': [{'id': 80101, 'name': 'P11', 'begindate': '2026-11-01', 'enddate': '2026-11-30'},"
                + "{'id': 80102, 'name': 'P12', 'begindate': '2026-12-01', 'enddate': '2026-12-31'}],"
                + "'fa_depreuse': [{'id': 80201, 'name': 'U1'}, {'id': 80202, 'name': 'TAX', 'taxdepre': true}],"
                + "'fa_deprerule': [{'id': 80301, 'name': 'R'}], 'fa_assetcategory': [{'id': 80401, 'longnumber': '08'}],"
                + "'fa_depresystem': [{'id': 80501, 'assetpolicy_entry': [{'assetcat': 80401, 'cleardeprerule': 80301}]}],"
                + "'bd_profitcenter': [{'id': 80601, 'name': 'PC'}],"
                + "'fa_assetbook': [{'id': 80701, 'name': 'B1', 'status': 'C', 'org': 80001, 'depreuse': 80201,"
                + " 'depresystem': 80501, 'curperiod': 80102, 'ismainbook': true},"
                + "{'id': 80702, 'name': 'B2', 'status': 'C', 'org': 80001, 'depreuse': 80202, 'curperiod': 80102},"
                + "{'id': 80703, 'name': 'B3', 'status': 'C', 'org': 80002, 'depreuse': 80201, 'curperiod': 80102, 'ismainbook': true}]}");
    }

    /** 实物卡片 80800+k 与财务卡片 80900+k：原值1000、累计折旧100、预计残值50 */
    private static void card(int k, int qty, String status, long addPeriod, long bizPeriod, String capitDate) {
        // %1$d fills the real card id, its number suffix and its master id. For example, k = 5
        // gives real card 80805 numbered C80805, linked to finance card F80905. addPeriod goes to
        // period and bizPeriod to bizperiod, and capitDate fills both the capitalisation and the
        // finance account date.
        FaTestData.load(String.format("{'fa_card_real': [{'id': %1$d, 'number': 'C%1$d', 'assetname': 'A', 'masterid': %1$d,"
                + " 'assetcat': 80401, 'assetamount': %2$d, 'bizstatus': '%3$s', 'org': 80001}],"
                + "'fa_card_fin': [{'id': %4$d, 'number': 'F%4$d', 'realcard': %1$d, 'depreuse': 80201, 'assetbook': 80701,"
                + " 'assetcat': 80401, 'period': %5$d, 'bizperiod': %6$d, 'capitdate': '%7$s', 'finaccountdate': '%7$s',"
                + " 'originalval': 1000, 'accumdepre': 100, 'preresidualval': 50, 'netamount': 900, 'profitcenter': 80601,"
                + " 'endperiod': 99999999999, 'org': 80001}]}", 80800 + k, qty, status, 80900 + k, addPeriod, bizPeriod, capitDate));
    }

    private static void card(int k, int qty, String status) {
        // By default a card is added and last changed in P11 (80101), one period before the books'
        // current period.
        card(k, qty, status, 80101, 80101, "2026-11-05");
    }

    /** 卡片 k 的清理行：清理数量为资产数量的 clearQty，清理原值、累计折旧按比例 */
    private static String row(int k, int assetQty, int clearQty, String bizDate, String extra) {
        // Amounts use integer division. For example, assetQty 10 and clearQty 4 give assetvalue
        // 400 and addupdepre 40, and 1000 * 1 / 3 would truncate to 333. isclearall is "1" only
        // when the whole quantity is cleared.
        return String.format("{'realcard': %d, 'fincard': %d, 'depreuse': 80201, 'assetqty': %d, 'clearqty': %d,"
                + " 'assetvalue': %d, 'addupdepre': %d, 'bizdate': '%s', 'isclearall': '%s'%s}", 80800 + k, 80900 + k,
                assetQty, clearQty, 1000 * clearQty / assetQty, 100 * clearQty / assetQty, bizDate,
                clearQty == assetQty ? "1" : "0", extra);
    }

    private static void bill(int id, long org, String status, String clearDate, String... rows) {
        // The bill id is 81000 + id and the bill number is QL + id. A null clearDate is written as
        // a bare null rather than a quoted string, which the empty-date check in the submit test
        // relies on. Every bill clears in period 80102.
        FaTestData.load(String.format("{'fa_clearbill': [{'id': %d, 'billno': 'QL%d', 'billstatus': '%s', 'org': %d,"
                + " 'cleardate': %s, 'clearperiod': 80102, 'detail_entry': [%s]}]}", 81000 + id, id, status, org,
                clearDate == null ? "null" : "'" + clearDate + "'", String.join(",", rows)));
    }

    private static Object sql(String sql) {
        return FaTestData.value(sql);
    }

    @Test
    void saveMarksCardsAndFillsRows() {
        card(1, 10, "READY");
        card(2, 1, "READY");
        // Card 1 clears 4 of 10 units, a partial clear. Card 2 clears its only unit, a full clear.
        bill(1, 80001, "A", "2026-12-10", row(1, 10, 4, "2026-12-10", ""));
        bill(2, 80001, "A", "2026-12-10", row(2, 1, 1, "2026-12-10", ""));
        OperationResult result = FaTestData.run("save", "fa_clearbill", 81001L, 81002L);
        assertEquals(Arrays.asList(81001L, 81002L), result.getSuccessPkIds(), FaTestData.messages(result));
        assertEquals("CLEAR_PART", sql("select fbizstatus from t_fa_card_real where fid = 80801"));
        assertEquals("CLEAR_ALL", sql("select fbizstatus from t_fa_card_real where fid = 80802"));
        // The row's net amount is (1000 - 100) * 4 / 10 = 360, and its residual is 50 * 4 / 10 =
        // 20. Both are proportional to the cleared share.
        assertEquals(0, new BigDecimal("360").compareTo((BigDecimal) sql("select fnetamount from t_fa_clearbill_detail where fid = 81001")));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) sql("select fpreresidualval from t_fa_clearbill_detail where fid = 81001")));
        // Save also fills the clear rule from the category policy, the profit center and master id
        // from the card, and the clear period from the bill header.
        assertEquals("80301,80601,80801,80102", sql("select concat(d.fdepreruleid, ',', d.fprofitcenterid, ',', d.frealcardmasterid,"
                + " ',', b.fclearperiodid) from t_fa_clearbill_detail d join t_fa_clearbill b on b.fid = d.fid where d.fid = 81001"));
    }

    @Test
    void submitMarksCardCleared() {
        card(3, 2, "READY");
        bill(3, 80001, "A", "2026-12-10", row(3, 2, 2, "2026-12-10", ""));
        // Submit moves the bill from status A to B. It marks card 3, cleared 2 of 2, as CLEAR_ALL.
        OperationResult result = FaTestData.run("submit", "fa_clearbill", 81003L);
        assertEquals(Collections.singletonList(81003L), result.getSuccessPkIds(), FaTestData.messages(result));
        assertEquals("B", sql("select fbillstatus from t_fa_clearbill where fid = 81003"));
        assertEquals("CLEAR_ALL", sql("select fbizstatus from t_fa_card_real where fid = 80803"));
    }

    @Test
    void auditWritesClearToCardsAndSendsMessage() {
        card(4, 10, "CLEAR_PART");
        // The row comes pre-filled with the 360 and 20 that save computes for clearing 4 of 10.
        bill(4, 80001, "B", "2026-12-10", row(4, 10, 4, "2026-12-10", ", 'netamount': 360, 'preresidualval': 20"));
        OperationResult result = FaTestData.run("audit", "fa_clearbill", 81004L);
        assertEquals(Collections.singletonList(81004L), result.getSuccessPkIds(), FaTestData.messages(result));
        // Audit reduces the card by the cleared share: original value 1000 - 400 = 600,
        // accumulated depreciation 100 - 40 = 60 and residual 50 - 20 = 30.
        assertEquals("600.0000000000,60.0000000000,30.0000000000", sql("select concat(foriginalval, ',', faccumdepre, ',', fpreresidualval)"
                + " from t_fa_card_fin where fid = 80904"));
        // The quantity drops 10 - 4 = 6, and the card goes from CLEAR_PART back to READY.
        assertEquals("6.0000000000,READY", sql("select concat(fassetamount, ',', fbizstatus) from t_fa_card_real where fid = 80804"));
        assertEquals(80301L, sql("select fdepreruleid from t_fa_clearbill_detail where fid = 81004"));
        // The queued message is matched only on containing the bill id.
        assertTrue(MessageQueue.messages("fa_bill_mq").stream().anyMatch(m -> m.toString().contains("81004")));
    }

    @Test
    void saveRejectsUnequalQuantitiesAddPeriodPartClearLateDateAndBusyCard() {
        card(5, 10, "READY");
        card(6, 10, "READY", 80102, 80102, "2026-12-02");
        card(7, 1, "READY");
        card(8, 1, "READY");
        // Card 5 appears in two rows that clear 4 and 5. Card 6 was added in P12, the clear
        // period, and is cleared only in part. Card 7's business date falls after P12 ends.
        bill(5, 80001, "A", "2026-12-10", row(5, 10, 4, "2026-12-10", ""), row(5, 10, 5, "2026-12-10", ""));
        bill(6, 80001, "A", "2026-12-10", row(6, 10, 4, "2026-12-10", ""));
        bill(7, 80001, "A", "2026-12-10", row(7, 1, 1, "2027-01-05", ""));
        bill(8, 80001, "A", "2026-12-10", row(8, 1, 1, "2026-12-10", ""));
        // Bill 9 is loaded but not saved here, and it already holds card 8, so bill 8 is refused.
        bill(9, 80001, "A", "2026-12-10", row(8, 1, 1, "2026-12-10", ""));
        // None of the four bills may pass. Each message is matched as a substring, so their order
        // does not matter.
        OperationResult result = FaTestData.run("save", "fa_clearbill", 81005L, 81006L, 81007L, 81008L);
        String messages = FaTestData.messages(result);
        assertEquals(Collections.emptyList(), result.getSuccessPkIds(), messages);
        assertTrue(messages.contains("资产编码“C80805”各折旧用途的清理数量不一致"), messages);
        assertTrue(messages.contains("第1行，资产编码“C80806”，折旧用途“U1”，卡片新增当期不能做部分清理。"), messages);
        assertTrue(messages.contains("第1行，资产编码“C80807”，折旧用途“U1”，业务日期不能晚于当前期间结束日期。"), messages);
        assertTrue(messages.contains("卡片已在未审核的单据“QL9”上"), messages);
    }

    @Test
    void saveChecksBillsAfterOneWithBookNotEnabled() {
        // Book 80704 of the new org is in status B, while the other books are in status C.
        FaTestData.load("{'bos_org': [{'id': 80003, 'name': 'O3'}], 'fa_assetbook': [{'id': 80704, 'name': 'B4', 'status': 'B', 'org': 80003,"
                + " 'depreuse': 80201, 'curperiod': 80102, 'ismainbook': true}]}");
        card(17, 1, "READY");
        card(18, 1, "READY");
        bill(17, 80003, "A", "2026-12-10", row(17, 1, 1, "2026-12-10", ""));
        bill(18, 80001, "A", "2026-12-10", row(18, 1, 1, "2027-01-05", ""));
        // Bill 17's disabled book must not stop the checks, so bill 18's late business date is
        // still reported.
        OperationResult result = FaTestData.run("save", "fa_clearbill", 81017L, 81018L);
        String messages = FaTestData.messages(result);
        assertEquals(Collections.emptyList(), result.getSuccessPkIds(), messages);
        assertTrue(messages.contains("资产账簿：B4未启用，请启用后再试"), messages);
        assertTrue(messages.contains("第1行，资产编码“C80818”，折旧用途“U1”，业务日期不能晚于当前期间结束日期。"), messages);
    }

    @Test
    void saveChecksAdjustToBizDateAndTaxBookRows() {
        // Card 10 was last changed in P12 (bizperiod 80102), but its row's business date falls in
        // P11.
        card(10, 1, "READY", 80101, 80102, "2026-10-05");
        card(11, 1, "READY");
        bill(10, 80001, "A", "2026-12-10", row(10, 1, 1, "2026-11-20", ""));
        // The replace moves bill 11's second row from use 80201 to the tax use 80202.
        bill(11, 80001, "A", "2026-12-10", row(11, 1, 1, "2026-12-10", ""),
                row(11, 1, 1, "2026-12-10", ", 'depreuse': 80202").replace("'depreuse': 80201, ", ""));
        String messages = FaTestData.messages(FaTestData.run("save", "fa_clearbill", 81010L, 81011L));
        assertTrue(messages.contains("第1行，资产编码“C80810”，业务日期不能早于卡片最近一次业务所在期间（P12）。"), messages);
        assertTrue(messages.contains("存在废弃状态账簿或税务折旧账簿分录，不允许提交。"), messages);
        // 参数开启时移除税务折旧账簿分录后保存
        FaTestData.load("{'fa_billparam': [{'id': 80995, 'org': 80001, 'param': 'Delete_Abd&DeprTax_Rec', 'value': 'true', 'enable': true}]}");
        OperationResult result = FaTestData.run("save", "fa_clearbill", 81011L);
        assertEquals(Collections.singletonList(81011L), result.getSuccessPkIds(), FaTestData.messages(result));
        // A single remaining row means the tax-use row was dropped.
        assertEquals(1L, ((Number) sql("select count(*) from t_fa_clearbill_detail where fid = 81011")).longValue());
    }

    @Test
    void submitChecksQuantityClearDateAndCardSnapshot() {
        card(12, 2, "READY");
        card(13, 1, "READY");
        card(14, 1, "READY");
        // A clear quantity of 0 breaks the greater-than-zero rule. Row 13's snapshot has
        // originalval 999 against the card's 1000, so that field is named in the message. Bill 14
        // has no clear date.
        bill(12, 80001, "A", "2026-12-10", row(12, 2, 0, "2026-12-10", ""));
        bill(13, 80001, "A", "2026-12-10", row(13, 1, 1, "2026-12-10", ", 'compfieldsv': '{\\'originalval\\': 999, \\'accumdepre\\': 100}'"));
        bill(14, 80001, "A", null, row(14, 1, 1, "2026-12-10", ""));
        OperationResult result = FaTestData.run("submit", "fa_clearbill", 81012L, 81013L, 81014L);
        String messages = FaTestData.messages(result);
        assertEquals(Collections.emptyList(), result.getSuccessPkIds(), messages);
        assertTrue(messages.contains("第1行，清理数量须大于0且不大于资产数量。"), messages);
        assertTrue(messages.contains("第1行，财务卡片“F80913”数据已发生变化（originalval），请重新制单。"), messages);
        assertTrue(messages.contains("清理日期不能为空。"), messages);
    }

    @Test
    void auditChecksBookPeriodAndSummaryVouchers() {
        card(15, 1, "CLEAR_ALL");
        card(16, 1, "CLEAR_ALL");
        // Bill 15 clears outside the books' current period P12 and names both org 80001 books, B1
        // and B2. Bill 16 is in org 80002, whose P12 summary has voucher 1.
        bill(15, 80001, "B", "2026-11-15", row(15, 1, 1, "2026-11-20", ""));
        bill(16, 80002, "B", "2026-12-10", row(16, 1, 1, "2026-12-10", ""));
        FaTestData.load("{'fa_depre_sum': [{'id': 80991, 'org': 80002, 'depreuse': 80201, 'period': 80102}],"
                + "'ai_daptracker': [{'id': 80992, 'billtype': 'fa_depre_sum', 'sourcebillid': 80991, 'voucherid': 1}]}");
        OperationResult result = FaTestData.run("audit", "fa_clearbill", 81015L, 81016L);
        String messages = FaTestData.messages(result);
        assertEquals(Collections.emptyList(), result.getSuccessPkIds(), messages);
        assertTrue(messages.contains("记账日期不在账簿当前期间:B1,B2"), messages);
        assertTrue(messages.contains("当期或后续期间折旧汇总已生成凭证，操作失败。"), messages);
        // 启用累计折旧汇总多凭证时只看后续期间
        FaTestData.load("{'fa_billparam': [{'id': 80996, 'org': 80002, 'param': 'enable_sum_mutil_voucher', 'value': 'true', 'enable': true}]}");
        // Voucher 1 sits on the current period's summary, so with the multi-voucher parameter on,
        // bill 16 now audits.
        assertEquals(Collections.singletonList(81016L), FaTestData.run("audit", "fa_clearbill", 81016L).getSuccessPkIds());
    }
}
