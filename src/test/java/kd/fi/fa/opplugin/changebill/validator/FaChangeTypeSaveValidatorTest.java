/*
 * Runs save on change types and checks that the real card's assetunit item cannot be combined with
 * other items. The fa_card_fin assetunit item is not limited in this way. Type T1 lists real item
 * 1211 twice next to storeplace and is refused with a single message, not one per entry. T2 pairs
 * the financial assetunit item with storeplace and saves.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class FaChangeTypeSaveValidatorTest {
    @Test
    void refusesAssetUnitOfRealCardOnceAndSavesOthers() {
        FaTestData.load("{'fa_change_item': ["
                + "{'id': 1211, 'number': 'assetunit', 'topic': 'fa_card_real'},"
                + "{'id': 1212, 'number': 'assetunit', 'topic': 'fa_card_fin'},"
                + "{'id': 1213, 'number': 'storeplace', 'topic': 'fa_card_real'}],"
                + "'fa_change_type': ["
                + "{'id': 1201, 'number': 'T1', 'changetypeentry': [{'changeitem': 1211}, {'changeitem': 1213}, {'changeitem': 1211}]},"
                + "{'id': 1202, 'number': 'T2', 'changetypeentry': [{'changeitem': 1212}, {'changeitem': 1213}]}]}");
        OperationResult result = FaTestData.run("save", "fa_change_type", 1201L, 1202L);
        assertEquals(Collections.singletonList(1202L), result.getSuccessPkIds());
        assertEquals("资产组织暂时不支持与其他字段一起变更。\n", FaTestData.messages(result));
    }
}
