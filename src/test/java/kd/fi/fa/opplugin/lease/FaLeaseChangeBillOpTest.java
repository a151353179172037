/*
 * Drives the lease change bill's save, submit, audit, unaudit and delete operations against the
 * records in examples/leasechange.json. Each run checks which bill ids were accepted, the joined
 * refusal messages, and the rows left in the contract, pay plan and debit balance tables. Most
 * runs pass a bill meant to succeed beside one meant to be refused, so one OperationResult carries
 * both outcomes.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaLeaseChangeBillOpTest {
    private static final String BILL = "fa_lease_change_bill";

    @BeforeEach
    void load() throws Exception {
        // The file is decoded as UTF-8 explicitly, so the Chinese names in the data don't depend
        // on the platform's default charset.
        FaTestData.load(new String(Files.readAllBytes(Paths.get("examples/leasechange.json")), "UTF-8"));
    }

    /**
     * Compares through toString, so scale-10 decimals read as "8000.0000000000" and a zero of that
     * scale reads as "0E-10", the form BigDecimal prints it in.
     */
    private static Object value(String sql) {
        return FaTestData.value(sql).toString();
    }

    @Test
    void saveBacksUpContractOfBillWithoutBackupAndRefusesUnauditedContract() {
        // 110803 is refused because its contract is empty or unaudited, while 110806 goes through.
        OperationResult result = FaTestData.run("save", BILL, 110806L, 110803L);
        assertEquals(Arrays.asList(110806L), result.getSuccessPkIds());
        assertEquals("租赁合同为空或未审核，不能变更。\n", FaTestData.messages(result));
        // The backup is reached through the bill's fchangebakcontractid, and it must be a backup
        // row (fisbak '1') of master 110704 holding 8000 of lease assets.
        assertEquals("8000.0000000000", value("select c.fleaseassets from t_fa_lease_contract c join t_fa_lease_change_bill b"
                + " on c.fid = b.fchangebakcontractid where b.fid = 110806 and c.fisbak = '1' and c.fmasterid = 110704"));
        assertEquals("110005", value("select facctorgid from t_fa_lease_change_bill where fid = 110806"));
    }

    @Test
    void submitKeepsPaidPlanRowsAndRefusesDateOutsideLeaseTerm() {
        OperationResult result = FaTestData.run("submit", BILL, 110801L, 110803L);
        assertEquals(Arrays.asList(110801L), result.getSuccessPkIds());
        // 110803 fails because its effective date lies outside the changed contract's lease start
        // and end dates.
        assertEquals("生效日期须在变更后合同的租赁开始日期与租赁结束日期之间。\n", FaTestData.messages(result));
        assertEquals("13800.0000000000", value("select fcontractamount from t_fa_lease_contract where fid = 110711"));
        // The plan row due 2026-01-01 keeps zero unpaid rent, so a paid row stays paid.
        assertEquals("0E-10", value("select funpaidrent from t_fa_lease_pay_plan where fid = 110711 and fplanpaydate = '2026-01-01'"));
    }

    @Test
    void auditWritesChangeToContractAndChecksRentSettle() throws InterruptedException {
        OperationResult result = FaTestData.run("audit", BILL, 110801L, 110810L);
        assertEquals(Arrays.asList(110801L, 110810L), result.getSuccessPkIds());
        assertEquals("B A", value("select group_concat(fpushstatus order by fid separator ' ')"
                + " from t_fa_lease_change_bill where fid in (110801, 110810)"));
        assertEquals("110015", value("select famortizationperiodid from t_fa_lease_change_bill where fid = 110801"));
        assertEquals("10800.0000000000", value("select sum(funpaidrent) from t_fa_lease_pay_plan where fid = 110701"));

        result = FaTestData.run("audit", BILL, 110802L);
        // 110802's audit stops here because the cumulative rent of 4000 in amortization and
        // interest differs from the unpaid rent sum of 7500.
        assertEquals("合同“ZL-702”变更后，摊销与计息的累计租金“4000”不等于未付租金之和“7500”。", result.getMessage());
        // the failed audit released the contract lock: another thread's audit reaches the same check
        OperationResult[] again = new OperationResult[1];
        Thread other = new Thread(() -> again[0] = FaTestData.run("audit", BILL, 110802L));
        other.start();
        // join waits for the other thread, so its result is complete and visible before it is
        // compared.
        other.join();
        assertEquals(result.getMessage(), again[0].getMessage());
        assertEquals("B", value("select fbillstatus from t_fa_lease_change_bill where fid = 110802"));
    }

    @Test
    void unauditRestoresContractAndDebitBalances() {
        OperationResult result = FaTestData.run("unaudit", BILL, 110804L, 110805L);
        assertEquals(Arrays.asList(110804L), result.getSuccessPkIds());
        assertEquals("单据已下推资产变更单，请先删除变更单。\n", FaTestData.messages(result));
        // Unaudit puts contract 110704 back to 6000 of lease assets, removes contracts 110712 and
        // 110713, and points the debit balances back at 110704.
        assertEquals("6000.0000000000", value("select fleaseassets from t_fa_lease_contract where fid = 110704"));
        assertEquals("0", value("select count(*) from t_fa_lease_contract where fid in (110712, 110713)"));
        assertEquals("110704", value("select group_concat(fleasecontractid) from t_fa_lease_debit_balance where fcontractmasterid = 110704"));
    }

    @Test
    void deleteRemovesChangeBackup() {
        OperationResult result = FaTestData.run("delete", BILL, 110802L);
        assertTrue(result.isSuccess());
        // Deleting 110802 also removes its backup contract 110715.
        assertEquals("0", value("select count(*) from t_fa_lease_contract where fid = 110715"));
    }
}
