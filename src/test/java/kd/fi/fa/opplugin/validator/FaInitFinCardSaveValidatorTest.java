/*
 * Checks the save operation of initial financial cards against real cards, asset books and amount
 * rules. One @BeforeAll load builds shared data: two orgs, two books, nine real cards F1 to F9,
 * and seven stored financial cards, each set up to pass or to break a rule. The data is loaded
 * once for the class, so the three tests use separate cards: F1 to F5, then F8, then F6, F7 and
 * F9. The tests therefore do not depend on one another's saves. Two tests build unsaved cards from
 * the entity metadata and call OperationServiceHelper.executeOperate directly; one of them mixes
 * new and stored cards in a batch.
 */
package kd.fi.fa.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.FaTestData;
import kd.fi.fa.common.util.DateUtil;

class FaInitFinCardSaveValidatorTest {
    /**
     * Common fields of the stored financial cards, varied with String.replace. F3 gets book 54035
     * instead of 54034. F5 has its finaccountdate moved past the start of the book's start period.
     * F7 has assetbook dropped entirely.
     */
    private static final String FIN = "'depreuse': 54021, 'assetbook': 54034, 'finaccountdate': '2026-01-10', 'capitdate': '2026-01-05', ";

    @BeforeAll
    static void load() {
        // Shared real-card fields, with bill status 'C'. The variants replace the status with 'A'
        // for F2 and the org with 54002 for F3. Only F1 also gets an asset category and a using
        // department.
        String real = "'org': 54001, 'sourceflag': 'INITIAL', 'realaccountdate': '2026-01-05', 'billstatus': 'C'";
        // Both books start in period 54072. Book 54034, in status 'A', accepts initial cards. Book
        // 54035, in status 'C', is the one the expected messages call finished with
        // initialisation.
        FaTestData.load("{'bos_org': [{'id': 54001}, {'id': 54002}], 'fa_depreuse': [{'id': 54021}],"
                + "'bd_period': [{'id': 54072, 'begindate': '2026-02-01', 'enddate': '2026-02-28'}],"
                + "'fa_assetcategory': [{'id': 54061}], 'fa_depremethod': [{'id': 54091, 'type': '1'}], 'fa_deprerule': [{'id': 54095}],"
                + "'fa_assetbook': [{'id': 54034, 'org': 54001, 'depreuse': 54021, 'startperiod': 54072, 'status': 'A', 'ismainbook': true},"
                + "{'id': 54035, 'org': 54002, 'depreuse': 54021, 'startperiod': 54072, 'status': 'C', 'enable': true}],"
                + "'fa_card_real': [{'id': 54131, 'number': 'F1', 'assetcat': 54061, 'headusedept': 54001, " + real + "},"
                + "{'id': 54132, 'number': 'F2', " + real.replace("'C'", "'A'") + "}, {'id': 54133, 'number': 'F3', " + real.replace("54001", "54002") + "},"
                + "{'id': 54134, 'number': 'F4', " + real + "}, {'id': 54135, 'number': 'F5', " + real + "}, {'id': 54138, 'number': 'F8', " + real + "},"
                + "{'id': 54136, 'number': 'F6', " + real + "}, {'id': 54137, 'number': 'F7', " + real + "}, {'id': 54139, 'number': 'F9', " + real + "}],"
                + "'fa_initcard_fin': [{'id': 54231, 'number': 'F1', 'org': 54001, " + FIN + "'isdepre': true, 'depremethod': 54091, 'adddeprerule': 54095,"
                + "'originalval': 1000, 'accumdepre': 20, 'depredamount': 2, 'preusingamount': 60},"
                + "{'id': 54232, 'number': 'F2', 'org': 54001, " + FIN + "'originalval': 1},"
                + "{'id': 54233, 'number': 'F3', 'org': 54002, " + FIN.replace("54034", "54035") + "'originalval': 1},"
                + "{'id': 54234, 'number': 'F4', 'org': 54001, " + FIN + "'isdepre': true, 'depremethod': 54091, 'adddeprerule': 54095, 'accumdepre': 5, 'preusingamount': 6},"
                + "{'id': 54235, 'number': 'F5', 'org': 54001, " + FIN.replace("01-10", "02-05") + "'originalval': 1.005},"
                + "{'id': 54236, 'number': 'F6', 'org': 54001, " + FIN + "'isdepre': true, 'depremethod': 54091, 'adddeprerule': 54095},"
                + "{'id': 54237, 'number': 'F7', 'org': 54001, " + FIN.replace("'assetbook': 54034, ", "") + "'originalval': 1}]}");
    }

    @Test
    void saveFillsFromRealCardAndRejectsStatusBookLifeDatePrecisionAndMissingRealCard() {
        // There is one card per case. F1 is complete. F2's real card is not audited. F3 uses the
        // finished book. F4 has accumulated depreciation 5 but no depreciated life. F5 has an
        // original value of 1.005 and a late account date.
        OperationResult result = FaTestData.run("save", "fa_initcard_fin", 54231L, 54232L, 54233L, 54234L, 54235L);
        assertEquals(Collections.singletonList(54231L), result.getSuccessPkIds());
        // There are seven lines for four rejected cards, because a card can fail more than one
        // rule. F5 alone gives both the two-decimal precision line and the account-date line.
        assertEquals("实物卡片单据状态为已审核才能导入财务卡片\n资产账簿已结束初始化，不能保存初始化财务卡片。\n"
                + "已折旧寿命和累计折旧必须同时为0，或者同时大于0。\n“原值”超出本位币金额精度（2位小数）。\n"
                + "记账日期(2026-02-05)应早于资产账簿启用期间的开始时间(2026-02-01)。\n"
                + "资产账簿已结束初始化，不能修改或删除初始化卡片。\n初始化卡片的财务入账日期必须早于账簿启用期间。\n", FaTestData.messages(result));
        // The saved F1 card must get real card 54131, the one numbered F1 like itself. It also
        // takes that card's asset category 54061 and, as depreciation department, its using
        // department 54001.
        assertEquals(Arrays.asList(54131L, 54061L, 54001L), Arrays.asList(FaTestData.value("select frealcardid from t_fa_card_fin where fid = 54231"),
                FaTestData.value("select fassetcatid from t_fa_card_fin where fid = 54231"), FaTestData.value("select fdepredeptid from t_fa_card_fin where fid = 54231")));
    }

    @Test
    void newCardsTakeCapitalisationDateAndMayNotRepeatANumberOfTheirDepreciationUse() {
        // Two new cards, 54241 and 54242, share number F8 and the same depreciation use. No
        // financial card F8 is stored, so the clash lies inside the batch and only the first card
        // is saved.
        DynamicObject[] cards = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            cards[i] = EntityMetadataCache.getDataEntityType("fa_initcard_fin").createInstance();
            cards[i].set("id", 54241L + i);
            cards[i].set("number", "F8");
            cards[i].set("org", 54001L);
            cards[i].set("depreuse", 54021L);
            cards[i].set("assetbook", 54034L);
            cards[i].set("finaccountdate", DateUtil.getShortDate().parse("2026-01-10", new java.text.ParsePosition(0)));
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_initcard_fin", cards, OperateOption.create());
        assertEquals(Collections.singletonList(54241L), result.getSuccessPkIds());
        assertEquals("同一折旧用途下，财务卡片编码已存在，不允许重复导入。\n", FaTestData.messages(result));
        // The new card sets no capitdate, yet the saved row carries the realaccountdate given to
        // every real card in load. So save fills the date from real card F8.
        assertEquals("2026-01-05", FaTestData.value("select cast(fcapitdate as date) from t_fa_card_fin where fid = 54241").toString());
    }

    @Test
    void storedCardsOfAMixedBatchGetTheirOwnErrorsAndACardWithoutBookIsRejected() {
        // New card 54243 (F9) is complete. It goes first in a batch with stored cards F6 and F7,
        // which are loaded from the database.
        DynamicObject card = EntityMetadataCache.getDataEntityType("fa_initcard_fin").createInstance();
        card.set("id", 54243L);
        card.set("number", "F9");
        card.set("org", 54001L);
        card.set("depreuse", 54021L);
        card.set("assetbook", 54034L);
        card.set("finaccountdate", DateUtil.getShortDate().parse("2026-01-10", new java.text.ParsePosition(0)));
        DynamicObject[] cards = {card, BusinessDataServiceHelper.loadSingle(54236L, "fa_initcard_fin"), BusinessDataServiceHelper.loadSingle(54237L, "fa_initcard_fin")};
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_initcard_fin", cards, OperateOption.create());
        assertEquals(Collections.singletonList(54243L), result.getSuccessPkIds());
        // Only the new card is saved, and each stored card gets its own line. F7 has no asset
        // book, and F6 depreciates with no expected use periods.
        assertEquals("卡片数据异常，未关联资产账簿。\n计提折旧的卡片，预计使用期间必须大于0。\n", FaTestData.messages(result));
    }
}
