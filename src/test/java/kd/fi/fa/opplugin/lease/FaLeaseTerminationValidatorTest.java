/*
 * Submits two lease terminations from examples/leasetermination.json and expects 110501 to pass.
 * The refusals cover an unpushed part termination on the contract, a missing change mode, a
 * termination date outside the lease term, and a renewal end not after the lease end.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaLeaseTerminationValidatorTest {
    @Test
    void checksPartTerminationDatesAndChangeMode() throws Exception {
        FaTestData.load(new String(Files.readAllBytes(Paths.get("examples/leasetermination.json")), "UTF-8"));
        OperationResult result = FaTestData.run("submit", "fa_lease_termination", 110501L, 110502L);
        assertEquals(Arrays.asList(110501L), result.getSuccessPkIds());
        assertEquals("合同“ZL-302”存在未下推变更单的部分终止单“BFZZ-401”，不允许终止。\n合同“ZL-301”未填写变更方式。\n"
                + "合同“ZL-301”的终止日期须在租赁开始日期与租赁结束日期之间。\n合同“ZL-301”的续租结束日期须晚于租赁结束日期。\n",
                FaTestData.messages(result));
    }
}
