package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaLeaseChangeDeleteAssetChangeOpTest {
    @Test
    void deletesPushedChangeBillsThroughServiceAndResetsPushStatus() throws Exception {
        FaTestData.load(new String(Files.readAllBytes(Paths.get("examples/leasechange.json")), "UTF-8"));
        OperationResult result = FaTestData.run("deleteassetchange", "fa_lease_change_bill", 110807L, 110808L, 110809L);
        assertEquals(Arrays.asList(110851L, 110852L), result.getSuccessPkIds());
        assertEquals("单据未下推变更单，无法删除变更单。\n租赁变更单编号“BG-808”不存在关联单据，不能删除资产变更单。\n",
                FaTestData.messages(result));
        assertEquals(0L, FaTestData.value("select count(*) from t_fa_change_dept where fsourceid = 110807"));
        assertEquals("A C", FaTestData.value("select group_concat(fpushstatus order by fid separator ' ')"
                + " from t_fa_lease_change_bill where fid in (110807, 110808)"));
    }
}
