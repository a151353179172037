/*
 * Tests depreciation split setups: the save of the new-setup form, and the audit and unaudit of
 * stored setups. data loads everything once for the class. That covers two books of one org
 * sharing current period 102012, one finance card, two summaries (one of them with a voucher in
 * ai_daptracker) and six setups across two uses. Tests run operations through FaTestData and read
 * the results back with SQL.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.fi.fa.FaTestData;

class DepreSplitSetUpTest {
    /**
     * Formats one setup with an open end period. Each string ends in a comma, so concatenated
     * calls form the list text directly.
     */
    static String setup(int id, String status, int use, int card, int period, String rows) {
        return String.format("{'id': %d, 'status': '%s', 'org': 102001, 'depreuse': %d, 'realcard': %d, 'beginperiod': %d,"
                + "'endperiod': 99999999999, 'assentry': [%s]},", id, status, use, card, period, rows);
    }

    @BeforeAll
    static void data() {
        // Card 102101 has a finance record under use 102002 with monthly depreciation 100, which
        // setup 102701's three rows divide. Summary 102802, for use 102003, carries voucher 1 and
        // drives the unaudit refusals.
        FaTestData.load("{'fa_assetbook': [{'id': 102021, 'org': 102001, 'depreuse': 102002, 'curperiod': 102012},"
                + "{'id': 102022, 'org': 102001, 'depreuse': 102003, 'curperiod': 102012}],"
                + "'fa_billparam': [{'id': 102031, 'org': 102001, 'param': 'closeMQdepre2syn', 'value': 'true', 'enable': true}],"
                + "'fa_card_real': [{'id': 102101, 'billno': 'C1'}, {'id': 102103, 'number': 'C3'}],"
                + "'fa_card_fin': [{'id': 102111, 'realcardmasterid': 102101, 'org': 102001, 'depreuse': 102002, 'bizperiod': 102012,"
                + "'endperiod': 99999999999, 'monthdepre': 100}], 'bd_asstacttype': [{'id': 102501, 'valuetype': '1'}],"
                + "'fa_depre_sum': [{'id': 102801, 'org': 102001, 'depreuse': 102002, 'period': 102012}, {'id': 102802, 'org': 102001, 'depreuse': 102003, 'period': 102012}],"
                + "'ai_daptracker': [{'id': 102901, 'billtype': 'fa_depre_sum', 'sourcebillid': 102802, 'voucherid': 1}],"
                + "'fa_depresplitsetup': [" + setup(102701, "A", 102002, 102101, 102012, "{'percent': 33.33}, {'percent': 33.33}, {'percent': 33.34}")
                + setup(102702, "C", 102002, 102101, 102011, "") + setup(102703, "A", 102002, 102102, 102012, "")
                + setup(102704, "C", 102002, 102102, 102013, "") + setup(102705, "C", 102003, 102103, 102011, "")
                + setup(102706, "C", 102003, 102103, 102012, "") + "]}");
    }

    @Test
    void addNewSaveMakesOneSetupPerCardAndRefusesDuplicatesAndWrongTotals() {
        // Each form has two rows for the same card, with %2$d reusing the card id. The first
        // percent is a parameter and the second is fixed at 40, so 60 sums to 100 and 50 sums to
        // 90.
        String form = "{'id': %d, 'org': 102001, 'depreuse': 102002, 'beginperiod': 102013, 'asstype': [102501],"
                + "'fieldmapentry': [{'entityid': 'bos_costcenter', 'fieldkey': 'costcenter'}], 'entryentity': [{'realcard': %d, 'percent': %d, "
                + "'costcenter': 102201}, {'realcard': %2$d, 'percent': 40, 'costcenter': 102202}]}";
        FaTestData.load("{'fa_depresplitaddnew': [" + String.format(form, 102601, 102101, 60) + "," + String.format(form, 102602, 102103, 50) + "]}");
        assertEquals(true, FaTestData.run("save", "fa_depresplitaddnew", 102601L).isSuccess());
        // Each stored row holds its entity id and field value joined by a bar. Rows are
        // concatenated in seq order.
        assertEquals("bos_costcenter|102201;bos_costcenter|102202", FaTestData.value("select group_concat(e.fassinfo order by e.fseq separator ';') from "
                + "t_fa_depresplitsetup s join t_fa_depresplitsetupentry e on e.fid = s.fid where s.frealcardid = 102101 and s.fbeginperiodid = 102013"));
        // Saving the same form a second time finds the setup just created for C1 at begin period
        // 102013.
        assertEquals("卡片“C1”已存在当期分摊配置。", FaTestData.run("save", "fa_depresplitaddnew", 102601L).getMessage());
        // Form 102602 sums to 50 + 40 = 90, not 100, so it gets the ratio message.
        assertEquals("卡片“C3”分摊比例之和不等于1。", FaTestData.run("save", "fa_depresplitaddnew", 102602L).getMessage());
    }

    @Test
    void addNewSaveChecksEachFormsCardsAgainstItsOwnUseAndPeriod() {
        FaTestData.load("{'fa_depresplitaddnew': [{'id': 102603, 'org': 102001, 'depreuse': 102002, 'beginperiod': 102012, 'entryentity': [{'realcard': 102101, 'percent': 100}]},"
                + "{'id': 102604, 'org': 102001, 'depreuse': 102003, 'beginperiod': 102013, 'entryentity': [{'realcard': 102103, 'percent': 100}]}]}");
        // Form 102603 clashes with setup 102701, which covers C1 under use 102002 at period
        // 102012. Only C1's message is expected, which shows that form 102604 is checked against
        // its own use 102003 and period 102013.
        assertEquals("卡片“C1”已存在当期分摊配置。", FaTestData.run("save", "fa_depresplitaddnew", 102603L, 102604L).getMessage());
    }

    @Test
    void auditClosesEarlierSetupAndSplitsSummaryRemainderOnLastRow() {
        // Auditing 102703 is refused because 102704, for the same card and use, starts at a later
        // period. Auditing 102701 closes the earlier setup 102702 at 102012. It also splits 100
        // into summary 102801 as 33.33, 33.33 and 33.34, with the remainder on the last row.
        assertEquals("存在后续期间的已审核折旧分摊设置，无法审核。\n", FaTestData.messages(FaTestData.run("audit", "fa_depresplitsetup", 102701L, 102703L)));
        assertEquals(102012L, FaTestData.value("select fendperiodid from t_fa_depresplitsetup where fid = 102702"));
        assertEquals("33.33,33.33,33.34", FaTestData.value("select group_concat(cast(famount as decimal(10,2)) order by fseq) from t_fa_depre_sumentry where fid = 102801"));
    }

    @Test
    void unauditOnlyCurrentPeriodSetupWhoseSummariesHaveNoVoucher() {
        // Setup 102705 starts at 102011, before the books' current period 102012. Setup 102706, in
        // status C, covers the same card and use from a later period. Summary 102802, for the same
        // use, has a voucher, so all three refusals appear.
        assertEquals("只能反审核当期分摊设置\n后期存在已审核分摊设置，请先反审核后期设置\n受影响的折旧汇总已生成凭证，不允许反审核\n",
                FaTestData.messages(FaTestData.run("unaudit", "fa_depresplitsetup", 102705L)));
        // Setup 102706 starts in the current period and no later setup follows it, so only the
        // voucher refusal from summary 102802 remains.
        assertEquals("受影响的折旧汇总已生成凭证，不允许反审核\n", FaTestData.messages(FaTestData.run("unaudit", "fa_depresplitsetup", 102706L)));
    }
}
