/*
 * Tests saving asset books. One test expects every valid book to save together with its
 * capitalisation-date and parameter rows. The other expects each rule break to produce its own
 * message. USES defines three depreciation uses, of which 40012 is the only tax use, and is
 * spliced into each load.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaAssetBookSaveOpTest {
    private static final String USES = "'fa_depreuse': [{'id': 40011, 'taxdepre': false}, {'id': 40012, 'taxdepre': true}, {'id': 40013}],";

    @Test
    void savesBooksWithLogAndParamForOrgsWithoutOne() {
        FaTestData.load("{" + USES + "'fa_billparam': [{'id': 40021, 'org': 40001, 'param': 'split.currentperiod.enable', 'value': 'true', 'enable': true}],"
                + "'fa_assetbook': [{'id': 40031, 'org': 40001, 'depreuse': 40011, 'ismainbook': true},"
                + "{'id': 40032, 'org': 40002, 'depreuse': 40011, 'ismainbook': true}, {'id': 40033, 'org': 40001, 'depreuse': 40012}]}");
        // Three capitalisation-date rows are expected, one per saved book. Only two parameter rows
        // are expected in total, because org 40001 already has 40021 and only org 40002 gets a new
        // one.
        OperationResult result = FaTestData.run("save", "fa_assetbook", 40031L, 40032L, 40033L);
        assertEquals(Arrays.asList(40031L, 40032L, 40033L), result.getSuccessPkIds());
        assertEquals(3L, FaTestData.value("select count(*) from upgrad_fa_card_fin_capitdate where forgid in (40001, 40002)"));
        assertEquals(2L, FaTestData.value("select count(*) from t_fa_billparam where forgid in (40001, 40002)"));
    }

    @Test
    void refusesDuplicateUseSecondMainTaxMainAndEarlyTaxBook() {
        FaTestData.load("{" + USES + "'fa_assetbook': [{'id': 40041, 'org': 40004, 'depreuse': 40011, 'ismainbook': true, 'startperiod': 40052},"
                + "{'id': 40042, 'org': 40004, 'depreuse': 40011}, {'id': 40043, 'org': 40005, 'depreuse': 40012, 'ismainbook': true},"
                + "{'id': 40044, 'org': 40004, 'depreuse': 40013, 'ismainbook': true},"
                + "{'id': 40045, 'org': 40004, 'depreuse': 40012, 'startperiod': 40051}]}");
        // Book 40042 repeats use 40011, which 40041 already holds in org 40004. 40043 is a main
        // book on the tax use, and 40044 would be a second main book in org 40004. 40045 is a tax
        // book whose start period 40051 is checked against main book 40041's start period 40052.
        OperationResult result = FaTestData.run("save", "fa_assetbook", 40042L, 40043L, 40044L, 40045L);
        assertEquals("核算组织已有该折旧用途的资产账簿。\n税务折旧用途的账簿不能设为主账簿。\n"
                + "核算组织只能有一个主账簿。\n税务账簿的启用期间不能早于主账簿的启用期间。\n", FaTestData.messages(result));
    }
}
