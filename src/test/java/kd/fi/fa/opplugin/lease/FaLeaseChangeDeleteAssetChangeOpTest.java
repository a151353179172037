/*
 * Runs the deleteassetchange operation on four lease change bills, one of them added inline with
 * an API-made asset change bill. It checks which asset change bills get deleted, the refusal
 * messages, and each lease change bill's push status afterwards.
 */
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
    void deletesPushedChangeBillsThroughServiceAndResetsPushStatusOnlyWhenAllAreDeleted() throws Exception {
        FaTestData.load(new String(Files.readAllBytes(Paths.get("examples/leasechange.json")), "UTF-8"));
        // an API asset change bill can't be unaudited: it stays, and so does its lease change bill's push status
        FaTestData.load("{'fa_lease_change_bill': [{'id': 110811, 'billno': 'BG-811', 'billstatus': 'C', 'org': 110005, 'leasecontract': 110705, 'effectivedate': '2026-02-01', 'pushstatus': 'C'}],"
                + "'fa_change_dept': [{'id': 110853, 'billno': 'BGD-853', 'billstatus': 'C', 'org': 110005, 'sourcetype': '5', 'sourceid': 110811}]}");
        OperationResult result = FaTestData.run("deleteassetchange", "fa_lease_change_bill", 110807L, 110808L, 110809L, 110811L);
        // The success ids here are the deleted asset change bills' ids, not the lease change bills
        // passed in.
        assertEquals(Arrays.asList(110851L, 110852L), result.getSuccessPkIds());
        assertEquals("单据未下推变更单，无法删除变更单。\nAPI生成的变更单不允许直接反审核，请通过API删除。\n"
                + "租赁变更单编号“BG-808”不存在关联单据，不能删除资产变更单。\n", FaTestData.messages(result));
        // No asset change bill with source 110807 remains; the count comes back as a Long.
        assertEquals(0L, FaTestData.value("select count(*) from t_fa_change_dept where fsourceid = 110807"));
        assertEquals("C", FaTestData.value("select fbillstatus from t_fa_change_dept where fid = 110853"));
        // Ordered by fid: 110807's push status is reset to A, while 110808 and 110811 keep C.
        assertEquals("A C C", FaTestData.value("select group_concat(fpushstatus order by fid separator ' ')"
                + " from t_fa_lease_change_bill where fid in (110807, 110808, 110811)"));
    }
}
