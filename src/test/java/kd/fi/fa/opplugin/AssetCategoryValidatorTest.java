/*
 * Checks the messages of AssetCategoryValidator for three depreciation systems: an entry with no
 * category, the same category on two rows, and a parent category whose children are not all
 * covered. Categories are loaded under C4 numbers so that the filter in the helper can keep only
 * the messages about them.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.FaTestData;

/** The README's call of AssetCategoryValidator.validate(depreSystem). */
class AssetCategoryValidatorTest {
    private static String validate(long systemId) {
        String[] msgs = new AssetCategoryValidator().validate(BusinessDataServiceHelper.loadSingle(systemId, "fa_depresystem"));
        // Keeps every message that does not start with 请选择, plus those that mention C4, so prompts
        // about categories outside this test's data are dropped.
        return Arrays.stream(msgs).filter(m -> !m.startsWith("请选择") || m.contains("C4")).collect(Collectors.joining("\n"));
    }

    @Test
    void reportsMissingDuplicateAndUncoveredCategories() {
        // C4 and C4B each have two enabled children, while C4C is disabled; system 40313 covers
        // both children of C4 but only one of C4B.
        FaTestData.load("{'fa_assetcategory': [{'id': 40301, 'number': 'C4', 'enable': true},"
                + "{'id': 40302, 'number': 'C4-1', 'parent': 40301, 'enable': true}, {'id': 40303, 'number': 'C4-2', 'parent': 40301, 'enable': true},"
                + "{'id': 40304, 'number': 'C4B', 'enable': true}, {'id': 40305, 'number': 'C4B-1', 'parent': 40304, 'enable': true},"
                + "{'id': 40306, 'number': 'C4B-2', 'parent': 40304, 'enable': true}, {'id': 40307, 'number': 'C4C', 'enable': false}],"
                + "'fa_depresystem': [{'id': 40311, 'assetpolicy_entry': [{'assetcat': 40302}, {}]},"
                + "{'id': 40312, 'assetpolicy_entry': [{'assetcat': 40302}, {'assetcat': 40302}]},"
                + "{'id': 40313, 'assetpolicy_entry': [{'assetcat': 40302}, {'assetcat': 40303}, {'assetcat': 40305}]}]}");
        // The empty second row gives only the missing-category message.
        assertEquals("请录入“资产类别”。", validate(40311));
        assertEquals("存在重复的资产类别编码：[C4-1]。", validate(40312));
        // C4 is fully covered and gets no message; C4B, missing a child, is named, and the
        // disabled C4C is not.
        assertEquals("请选择资产类别“C4B”。", validate(40313));
    }
}
