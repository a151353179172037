/*
 * Tests deleting asset books. One test checks the parameter, card-sync and capitalisation-date
 * rows left behind for the affected orgs. The other checks each case where deletion is refused.
 * Each test loads its own data, runs delete through FaTestData and reads the remaining rows with
 * SQL.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaAssetBookDeleteOpPluginTest {
    @Test
    void deletesBooksAndCleansLogParamAndCardSync() {
        FaTestData.load("{'fa_depreuse': [{'id': 40111}, {'id': 40112, 'taxdepre': true}],"
                + "'fa_assetbook': [{'id': 40121, 'org': 40101, 'depreuse': 40111, 'ismainbook': true},"
                + "{'id': 40122, 'org': 40101, 'depreuse': 40112}, {'id': 40123, 'org': 40102, 'depreuse': 40111, 'ismainbook': true}],"
                + "'fa_billparam': [{'id': 40131, 'org': 40101, 'param': 'split.currentperiod.enable'}, {'id': 40132, 'org': 40102, 'param': 'split.currentperiod.enable'}],"
                + "'fa_cardsyncentry': [{'id': 40141, 'org': 40101, 'depreuse': 40112}, {'id': 40142, 'org': 40102, 'depreuse': 40111}],"
                + "'upgrad_fa_card_fin_capitdate': [{'id': 40151, 'org': 40101, 'depreuse': 40112}, {'id': 40152, 'org': 40102, 'depreuse': 40111}]}");
        // Book 40122 is the tax-use book of org 40101, whose main book 40121 stays. Book 40123 is
        // the only book of org 40102.
        OperationResult result = FaTestData.run("delete", "fa_assetbook", 40122L, 40123L);
        assertEquals(Arrays.asList(40122L, 40123L), result.getSuccessPkIds());
        // Org 40101 still has book 40121 and keeps parameter 40131. Org 40102 lost its only book,
        // and its parameter 40132 is gone.
        assertEquals("40131", FaTestData.value("select group_concat(fid) from t_fa_billparam where forgid in (40101, 40102)"));
        assertEquals("40142", FaTestData.value("select group_concat(fid) from t_fa_cardsyncentry where forgid in (40101, 40102)"));
        assertEquals(0L, FaTestData.value("select count(*) from upgrad_fa_card_fin_capitdate where forgid in (40101, 40102)"));
    }

    @Test
    void refusesEnabledBookMainBookWithTaxBookAndBooksCardsUse() {
        FaTestData.load("{'fa_depreuse': [{'id': 40111}, {'id': 40112, 'taxdepre': true}],"
                + "'fa_assetbook': [{'id': 40161, 'org': 40103, 'depreuse': 40111, 'status': 'C'},"
                + "{'id': 40162, 'org': 40104, 'depreuse': 40111, 'ismainbook': true}, {'id': 40163, 'org': 40104, 'depreuse': 40112},"
                + "{'id': 40164, 'org': 40105, 'depreuse': 40111}, {'id': 40165, 'org': 40106, 'depreuse': 40111},"
                + "{'id': 40166, 'org': 40107, 'depreuse': 40111}],"
                + "'fa_card_fin': [{'id': 40171, 'assetbook': 40164, 'bizperiod': 40181, 'endperiod': 99999999999},"
                + "{'id': 40172, 'org': 40106, 'depreuse': 40111, 'assetbook': 40165, 'endperiod': 99999999999},"
                + "{'id': 40173, 'assetbook': 40166, 'endperiod': 40181}]}");
        // Only 40166 is expected to pass, because its only finance card ended at period 40181.
        // 40161 is in status C, and 40162 is a main book with tax book 40163 in the same org.
        // 40164 and 40165 are each named by a finance card with an open end period, giving the two
        // reference messages.
        OperationResult result = FaTestData.run("delete", "fa_assetbook", 40161L, 40162L, 40164L, 40165L, 40166L);
        assertEquals(Arrays.asList(40166L), result.getSuccessPkIds());
        assertEquals("已启用的账簿不允许删除，请先反初始化。\n主账簿存在关联税务账簿，请先删除税务账簿。\n"
                + "存在引用不能被删除：财务卡片的字段“资产账簿”引用了此资料数据。\n"
                + "存在引用不能被删除：[财务卡片初始化]的字段[资产账簿]引用了此资料数据。\n", FaTestData.messages(result));
    }
}
