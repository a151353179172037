/*
 * Runs the lease part termination's generateclear, deleteclear, submit and audit operations on
 * examples/leaseparttermination.json. Each run checks the accepted ids, the refusal messages, the
 * clear bill rows, and the bill's clear and push statuses.
 */
package kd.fi.fa.opplugin.lease.parttermination;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaPartTerminationOpTest {
    private static final String BILL = "fa_lease_part_ter";

    @BeforeEach
    void load() throws Exception {
        FaTestData.load(new String(Files.readAllBytes(Paths.get("examples/leaseparttermination.json")), "UTF-8"));
    }

    @Test
    void generateClearBillChecksCardStatusAuditAndDuplicates() {
        // The refusals are a contract real card that isn't ready, an unaudited bill, and a clear
        // bill that was already generated.
        OperationResult result = FaTestData.run("generateclear", BILL, 111001L, 111002L, 111003L, 111007L);
        assertEquals(Arrays.asList(111001L), result.getSuccessPkIds());
        assertEquals("单据编号“BFZZ-1002”对应合同生成的实物卡片业务状态不是就绪，无法生成清理单。\n单据未审核，无法生成清理单。\n"
                + "该单据已生成清理单，无法重复生成。\n", FaTestData.messages(result));
        // The clear bill made from 111001 carries an asset value of 3000, and the termination's
        // clear push status becomes C.
        assertEquals("3000.0000000000 C", FaTestData.value("select concat(d.fassetvalue, ' ', p.fclrpushstatus) from t_fa_clearbill c"
                + " join t_fa_clearbill_detail d on d.fid = c.fid join t_fa_lease_part_ter p on p.fid = c.fsrcbill where c.fsrcbill = 111001"));
    }

    @Test
    void deleteClearBillChecksPushStatusAndLaterPartTermination() {
        OperationResult result = FaTestData.run("deleteclear", BILL, 111005L, 111006L, 111007L);
        assertEquals(Arrays.asList(111005L), result.getSuccessPkIds());
        // The refusals are no clear bill pushed yet, a change bill already generated, and a later
        // part termination on the same contract.
        assertEquals("单据还未下推清理单，无法删除清理单。\n单据已经生成变更单，请先删除变更单。\n"
                + "该单据的合同存在后续的部分终止单，不允许删除当前单据的清理单。\n", FaTestData.messages(result));
        assertEquals(0L, FaTestData.value("select count(*) from t_fa_clearbill where fid = 111601"));
        // Deleting 111005's clear bill 111601 sets its clear push status back to A.
        assertEquals("A", FaTestData.value("select fclrpushstatus from t_fa_lease_part_ter where fid = 111005"));
    }

    @Test
    void submitReducesContractByTerminationAndAuditMarksNoPush() {
        FaTestData.run("submit", BILL, 111008L);
        // Submit writes the reduced figures into the backup contract named by
        // fchangebakcontractid: 7000 of lease assets and a pay rule rent of 4200.
        assertEquals("7000.0000000000 4200.0000000000", FaTestData.value("select concat(c.fleaseassets, ' ', r.frent)"
                + " from t_fa_lease_part_ter b join t_fa_lease_contract c on c.fid = b.fchangebakcontractid"
                + " join t_fa_lease_pay_rule r on r.fid = c.fid where b.fid = 111008"));
        assertEquals(Arrays.asList(111008L), FaTestData.run("audit", BILL, 111008L).getSuccessPkIds());
        assertEquals("B", FaTestData.value("select fpushstatus from t_fa_lease_part_ter where fid = 111008"));
        // The termination ratio must lie strictly between 0 and 1, so 111009's submit fails.
        assertEquals("部分终止单“BFZZ-1009”的终止比例须大于0且小于1。", FaTestData.run("submit", BILL, 111009L).getMessage());
    }
}
