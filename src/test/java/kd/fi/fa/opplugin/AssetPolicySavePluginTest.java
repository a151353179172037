/*
 * Saves depreciation systems through the save operation and checks both the stored record rows and
 * the row-by-row error messages. The day-depreciation parameter is switched on in one test and off
 * in the other, which decides whether a row using method 40212 is accepted.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class AssetPolicySavePluginTest {
    /**
     * Shared rows: one category, a unit with precision 1, three methods of types 1, 51 and 5, and
     * three rules that the entries refer to.
     */
    private static final String BASE = "'fa_assetcategory': [{'id': 40201}], 'bd_measureunits': [{'id': 40231, 'precision': 1}],"
            + "'fa_depremethod': [{'id': 40211, 'type': '1'}, {'id': 40212, 'type': '51'}, {'id': 40213, 'type': '5'}],"
            + "'fa_deprerule': [{'id': 2395830650767931392}, {'id': 2395831616070219776}, {'id': 40221}],";

    private static String param(boolean dayDepre) {
        // Enables the parameter row for org 0, with its value set to true or false as text.
        return "'fa_billparam': [{'id': 40241, 'org': 0, 'param': 'NO_LEASE_CARD_WITH_DAY_DEPRE', 'value': '" + dayDepre + "', 'enable': true}],";
    }

    @Test
    void savesSystemRewritesDayRowsAndRecordsIt() {
        // The first entry uses method 40211 and both rules; the second uses method 40212 and only
        // rule 40221.
        FaTestData.load("{" + BASE + param(true) + "'fa_depresystem': [{'id': 40251, 'assetpolicy_entry': ["
                + "{'assetcat': 40201, 'depremethod': 40211, 'expectuse': 60, 'depreeffect': 'NEW', 'adddeprerule': 2395830650767931392, 'cleardeprerule': 2395831616070219776},"
                + "{'assetcat': 40201, 'depremethod': 40212, 'expectuse': 60, 'adddeprerule': 40221}]}]}");
        OperationResult result = FaTestData.run("save", "fa_depresystem", 40251L);
        assertEquals(Arrays.asList(40251L), result.getSuccessPkIds());
        // The expected record for the method 40212 row carries NEW_AND_CLEAR and two rule ids that
        // differ from those on the entry, so the save is expected to rewrite that row.
        assertEquals("NEW_AND_CLEAR:2395831382766254080:2395831696676477952", FaTestData.value("select fdepreeffect || ':' || fadddepreruleid"
                + " || ':' || fcleardepreruleid from t_fa_depresystem_record where fdepresystemid = 40251 and fdepremethodid = 40212"));
        // One record row is expected for each of the two entries.
        assertEquals(2L, FaTestData.value("select count(*) from t_fa_depresystem_record where fdepresystemid = 40251"));
    }

    @Test
    void checksEachRowByMethodAndPrecision() {
        // Each entry triggers a different check: an empty category, method 40212 with the
        // parameter off, method 40213 with an effect and rules it rejects, and an expected use
        // with more decimals than the unit.
        FaTestData.load("{" + BASE + param(false) + "'fa_depresystem': [{'id': 40252, 'assetpolicy_entry': ["
                + "{'nodepre': true, 'expectuse': -1},"
                + "{'assetcat': 40201, 'depremethod': 40212},"
                + "{'assetcat': 40201, 'depremethod': 40213, 'workloadunit': 40231, 'expectuse': 1.25, 'depreeffect': 'NEW_AND_CLEAR', 'cleardeprerule': 40221},"
                + "{'assetcat': 40201, 'nodepre': true, 'depremethod': 40211, 'workloadunit': 40231, 'expectuse': 1.5}]}]}");
        // Messages are grouped per row, with several problems on one row joined by a space, and
        // every message line ends in a newline.
        assertEquals("折旧政策分录第1行存在以下问题：资产类别（财务）不能为空。\n"
                + "折旧政策分录第2行存在以下问题：请先开启“非租赁资产使用按日折旧方法”参数，才能输入按日折旧。\n"
                + "折旧政策分录第3行存在以下问题：非按日折旧，变动影响不能为影响当日。 新增时折旧规则不能为空。 清理时折旧规则只能为“当月计提”或“上月计提”。\n"
                + "折旧政策分录第4行存在以下问题：录入的预计寿命的精度：1 不能大于单位精度：0。\n",
                FaTestData.messages(FaTestData.run("save", "fa_depresystem", 40252L)));
    }
}
