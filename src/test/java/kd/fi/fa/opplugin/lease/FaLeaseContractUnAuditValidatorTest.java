/*
 * Unaudits five lease contracts from examples/leasecontract.json and expects only 110901 to pass.
 * The others are refused for later business: real cards, amortization and interest, downstream pay
 * plan bills, or a later part termination.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaLeaseContractUnAuditValidatorTest {
    @Test
    void refusesContractsWithLaterBusiness() throws Exception {
        FaTestData.load(new String(Files.readAllBytes(Paths.get("examples/leasecontract.json")), "UTF-8"));
        OperationResult result = FaTestData.run("unaudit", "fa_lease_contract", 110901L, 110902L, 110903L, 110904L, 110905L);
        assertEquals(Arrays.asList(110901L), result.getSuccessPkIds());
        assertEquals("存在后续实物卡片，反审核失败。\n存在后续摊销与计息，反审核失败。\n付款计划存在下游单据，反审核失败。\n"
                + "存在后续摊销与计息，反审核失败。\n存在后续租赁部分终止，不允许反审核。\n", FaTestData.messages(result));
    }
}
