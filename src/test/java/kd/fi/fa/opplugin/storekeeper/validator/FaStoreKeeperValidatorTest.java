/*
 * Deletes four storekeeper rows at once and checks that only the row matching a drawback bill's
 * signer, role and organisation is refused. User 1331 signs drawback TK1 for org 1301. Row 1311
 * matches all three, while 1312 differs only in role, 1313 only in org and 1314 only in user. So
 * 1312 to 1314 are deleted, one message names the signer, and exactly one row, 1311, remains.
 */
package kd.fi.fa.opplugin.storekeeper.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaStoreKeeperValidatorTest {
    @Test
    void refusesStorekeeperWhoSignsDrawbackOfSameOrg() {
        FaTestData.load("{'bos_org': [{'id': 1301, 'number': 'O1'}, {'id': 1302, 'number': 'O2'}],"
                + "'bos_user': [{'id': 1331, 'name': '张三'}, {'id': 1332, 'name': '李四'}],"
                + "'fa_storekeeper': ["
                + "{'id': 1311, 'role': '1', 'storekeeper': 1331, 'org': 1301},"
                + "{'id': 1312, 'role': '2', 'storekeeper': 1331, 'org': 1301},"
                + "{'id': 1313, 'role': '1', 'storekeeper': 1331, 'org': 1302},"
                + "{'id': 1314, 'role': '1', 'storekeeper': 1332, 'org': 1301}],"
                + "'fa_asset_drawback': [{'id': 1321, 'billno': 'TK1', 'signer': 1331, 'assetorg': 1301}]}");
        OperationResult result = FaTestData.run("delete", "fa_storekeeper", 1311L, 1312L, 1313L, 1314L);
        assertEquals(Arrays.asList(1312L, 1313L, 1314L), result.getSuccessPkIds());
        assertEquals("库管员“张三”正在被退库单引用。\n", FaTestData.messages(result));
        assertEquals(1L, FaTestData.value("select count(*) from t_fa_storekeeper where fid between 1311 and 1314"));
    }
}
