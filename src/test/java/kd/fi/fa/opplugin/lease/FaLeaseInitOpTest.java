/*
 * Checks the lease initialization record's save and delete on examples/leaseinit.json. Save
 * creates a main asset book for the record's org and refuses records that clash with existing
 * contracts, with the main book's policy, or with its start period. Delete is refused while the
 * org has a contract.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaLeaseInitOpTest {
    @BeforeEach
    void load() throws Exception {
        FaTestData.load(new String(Files.readAllBytes(Paths.get("examples/leaseinit.json")), "UTF-8"));
    }

    @Test
    void saveCreatesMainBookAndChecksPolicyAndContracts() {
        OperationResult result = FaTestData.run("save", "fa_lease_init", 110101L, 110102L, 110103L, 110104L);
        assertEquals(Arrays.asList(110101L, 110102L), result.getSuccessPkIds());
        assertEquals("存在租赁合同/初始化租赁合同不可修改。\n租赁初始化资产政策与主账簿政策不一致，保存失败。\n"
                + "租赁初始化启用期间早于主账簿启用期间，保存失败。\n", FaTestData.messages(result));
        // The main book made for org 110002 must carry this number and name and depreciation use
        // 110061.
        assertEquals("L0201 租赁二部主账簿 110061", FaTestData.value("select concat(fnumber, ' ', fname, ' ', fdepreuseid)"
                + " from t_fa_assetbook where forgid = 110002 and fismainbook = '1'"));
    }

    @Test
    void saveOfSeveralRecordsOfOneOrgBuildsOneBookAndChecksEachRecord() {
        // The three %d fill, in turn, the record's id, org and start period; the other base data
        // ids are the same for every record.
        String init = "{'id': %d, 'org': %d, 'depresystem': 110021, 'basecurrency': 110031, 'exchangetable': 110041, 'periodtype': 110051, 'startperiod': %d},";
        FaTestData.load("{'bos_org': [{'id': 110005, 'number': 'L05', 'name': '租赁五部'}], 'fa_lease_init': [" + String.format(init, 110105, 110005, 110011)
                + String.format(init, 110106, 110005, 110011) + String.format(init, 110107, 110003, 110012) + "]}");
        // 110105 and 110106 share org 110005 and start period 110011, 110107 belongs to org
        // 110003, and 110103 comes from the loaded file.
        OperationResult result = FaTestData.run("save", "fa_lease_init", 110105L, 110106L, 110103L, 110107L);
        assertEquals(Arrays.asList(110105L, 110106L, 110107L), result.getSuccessPkIds());
        assertEquals("租赁初始化资产政策与主账簿政策不一致，保存失败。\n租赁初始化启用期间早于主账簿启用期间，保存失败。\n", FaTestData.messages(result));
        // Two records of one org saved together leave exactly one main book; going through Number
        // keeps the check independent of the query's result type.
        assertEquals(1L, ((Number) FaTestData.value("select count(*) from t_fa_assetbook where forgid = 110005 and fismainbook = '1'")).longValue());
    }

    @Test
    void deleteRefusedWhileOrgHasContract() {
        OperationResult result = FaTestData.run("delete", "fa_lease_init", 110101L, 110104L);
        assertEquals(Arrays.asList(110101L), result.getSuccessPkIds());
        assertEquals("存在租赁合同/初始化租赁合同不可删除。\n", FaTestData.messages(result));
    }
}
