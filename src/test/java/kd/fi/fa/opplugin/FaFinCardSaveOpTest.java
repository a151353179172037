/*
 * Tests saving finance cards through the normal save and through an import-flagged save, plus the
 * helper that adds link rows from a real card to its finance cards. load builds, once for the
 * class, two orgs, two periods, two categories and a depreciation system whose policy gives
 * category 52061 a net residual rate of 5. It also builds two books of that system, ten real
 * cards, and finance cards that each break one save rule or test one computed value. Saved values
 * are read back with SQL.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.FaTestData;
import kd.fi.fa.utils.FaAssetCardUtils;

class FaFinCardSaveOpTest {
    @BeforeAll
    static void load() {
        // Holds the fields shared by most finance cards: book 52032, category 52061, business
        // period 52072 and an open end period. Individual cards apply replace to this text to
        // change one field.
        String fin = "'depreuse': 52021, 'assetbook': 52032, 'assetcat': 52061, 'basecurrency': 52041, 'bizperiod': 52072, 'endperiod': 99999999999, ";
        FaTestData.load("{'bos_org': [{'id': 52001}, {'id': 52002}], 'bd_currency': [{'id': 52041, 'amtprecision': 2}],"
                + "'bd_period': [{'id': 52071}, {'id': 52072}], 'fa_depreuse': [{'id': 52021}],"
                + "'fa_assetcategory': [{'id': 52061, 'longnumber': '52'}, {'id': 52062, 'longnumber': '520'}],"
                + "'fa_depremethod': [{'id': 52092, 'type': '51'}],"
                + "'fa_depresystem': [{'id': 52051, 'assetpolicy_entry': [{'assetcat': 52061, 'netresidualvalrate': 5}]}],"
                + "'fa_assetbook': [{'id': 52032, 'number': 'B1', 'org': 52001, 'depreuse': 52021, 'depresystem': 52051, 'mxcloseperiod': 52071},"
                + "{'id': 52033, 'number': 'B2', 'org': 52001, 'depreuse': 52021, 'depresystem': 52051, 'mxcloseperiod': 52071}],"
                + "'fa_card_real': [{'id': 52111, 'number': 'C1', 'org': 52001, 'masterid': 52111, 'sourceflag': 'ADD'},"
                + "{'id': 52113, 'number': 'C3', 'org': 52001, 'sourceflag': 'LEASECONTRACT'}, {'id': 52114, 'number': 'C4', 'org': 52002},"
                + "{'id': 52115, 'number': 'C5', 'org': 52001}, {'id': 52116, 'number': 'C6', 'org': 52001}, {'id': 52117, 'number': 'C7', 'org': 52001},"
                + "{'id': 52118, 'number': 'C8', 'org': 52001, 'masterid': 52118, 'sourceflag': 'ADD'}, {'id': 52119, 'number': 'C9', 'org': 52001},"
                + "{'id': 52120, 'number': 'C10', 'org': 52001, 'masterid': 52120, 'sourceflag': 'ADD'}],"
                + "'fa_card_fin': [{'id': 52211, 'number': 'C1', 'org': 52001, 'realcard': 52111, " + fin
                + "'originalval': 1000, 'accumdepre': 100, 'decval': 50, 'calpreresidualval': true},"
                + "{'id': 52210, 'number': 'C1', 'org': 52001, 'realcard': 52111, " + fin.replace("99999999999", "52071") + "'originalval': 1},"
                + "{'id': 52217, 'number': 'C7', 'org': 52001, 'realcard': 52117, " + fin + "'originalval': 1},"
                + "{'id': 52218, 'number': 'C7', 'org': 52001, 'realcard': 52117, " + fin + "'originalval': 1},"
                + "{'id': 52213, 'number': 'C3', 'org': 52001, 'realcard': 52113, " + fin + "'originalval': 1},"
                + "{'id': 52214, 'number': 'C4', 'org': 52002, 'realcard': 52114, " + fin + "'originalval': 1},"
                + "{'id': 52215, 'number': 'C5', 'org': 52001, 'realcard': 52115, " + fin + "'depremethod': 52092},"
                + "{'id': 52216, 'number': 'C6', 'org': 52001, 'realcard': 52116, " + fin.replace("52072", "52071") + "'originalval': 1},"
                + "{'id': 52219, 'number': 'C8', 'org': 52001, 'realcard': 52118, " + fin.replace("52032", "52033") + "'originalval': 2000, 'calpreresidualval': true},"
                + "{'id': 52220, 'number': 'C10', 'org': 52001, 'realcard': 52120, " + fin.replace("52061", "52062") + "'originalval': 2000, 'calpreresidualval': true}]}");
    }

    @Test
    void saveFillsNetValuesMasterIdAndAssetCardEntryAndRejectsBookLeaseDayDepreClosedPeriodAndSecondLiveCard() {
        // Only C1 (52211) is expected to save. C6 is in period 52071, the books' closed period,
        // and C7 has two open finance cards. C3 comes from a lease contract, C4's org 52002 is not
        // book B1's org, and C5 uses method 52092 without being a lease asset. C1's other card,
        // 52210, ended at 52071, so it does not count as a second live card.
        OperationResult result = FaTestData.run("save", "fa_card_fin", 52211L, 52213L, 52214L, 52215L, 52216L, 52217L);
        assertEquals(Collections.singletonList(52211L), result.getSuccessPkIds());
        assertEquals("卡片“C6”所在期间已关账，不允许操作。\n卡片“C7”在该折旧用途下已存在财务卡片，不能重复生成。\n卡片“C3”由租赁合同生成，不能直接处理，请通过租赁业务处理。\n"
                + "资产账簿“B1”不是卡片核算组织、折旧用途的账簿。\n"
                + "卡片“C5”不是租赁资产，请先开启“非租赁资产使用按日折旧方法”参数，才能使用按日折旧。\n", FaTestData.messages(result));
        // Net worth is original value minus accumulated depreciation: 1000 - 100 = 900.
        assertEquals(new BigDecimal("900.0000000000"), FaTestData.value("select fnetworth from t_fa_card_fin where fid = 52211"));
        // Net amount also subtracts decval: 900 - 50 = 850.
        assertEquals(new BigDecimal("850.0000000000"), FaTestData.value("select fnetamount from t_fa_card_fin where fid = 52211"));
        // The master id is taken from real card C1, whose masterid is 52111.
        assertEquals(52111L, FaTestData.value("select frealcardmasterid from t_fa_card_fin where fid = 52211"));
        // The real card gets a link row with seq 1 that points at the saved finance card.
        assertEquals(52211L, FaTestData.value("select ffincardid from t_fa_asset_finentry where fid = 52111 and fseq = 1"));
    }

    @Test
    void importedSaveTakesResidualValueFromAssetPolicyInEveryBookOfTheSystem() {
        OperateOption option = OperateOption.create();
        // Setting importtype to new makes this save run as an import. It calls
        // OperationServiceHelper directly instead of FaTestData.run.
        option.setVariableValue("importtype", "new");
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_card_fin", new Object[]{52211L, 52219L, 52220L}, option);
        assertEquals(Arrays.asList(52211L, 52219L, 52220L), result.getSuccessPkIds());
        // The residual is original value times the policy rate: 1000 * 5% = 50 for 52211.
        assertEquals(new BigDecimal("50.0000000000"), FaTestData.value("select fpreresidualval from t_fa_card_fin where fid = 52211"));
        // Card 52219 is in book 52033 of the same system and gets 2000 * 5% = 100.
        assertEquals(new BigDecimal("100.0000000000"), FaTestData.value("select fpreresidualval from t_fa_card_fin where fid = 52219"));
        // category 520 is no child of 52, whose policy row it must not take
        assertEquals(new BigDecimal("0E-10"), FaTestData.value("select fpreresidualval from t_fa_card_fin where fid = 52220"));
    }

    @Test
    void finCardsInsertedForARealCardWithoutLinkRowsTakeTheNextSeqEach() {
        // Builds two finance cards in memory, ids 52231 and 52232, both for real card 52119 (C9),
        // which has no finance card in the loaded data.
        DynamicObject[] finCards = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            finCards[i] = EntityMetadataCache.getDataEntityType("fa_card_fin").createInstance();
            finCards[i].set("id", 52231L + i);
            finCards[i].set("realcard", 52119L);
        }
        FaAssetCardUtils.insertAssetCardFinEntry(finCards);
        // Each card takes the next seq in array order, so 52231 gets 1 and 52232 gets 2.
        assertEquals("52231:1 52232:2", FaTestData.value("select listagg(ffincardid || ':' || fseq, ' ') within group (order by ffincardid)"
                + " from t_fa_asset_finentry where fid = 52119"));
    }
}
