/*
 * Numbering of real cards. Cards written and then undone (a split that only tries its new cards)
 * give their numbers back to the numbering rule of their asset unit, so the rule hands them out
 * again.
 */
package kd.fi.fa.opplugin.realcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class FaRealCardCodeOpUtils {

    private FaRealCardCodeOpUtils() {
    }

    /**
     * 回收卡片编码
     */
    public static void batchRecycleCodeAndDelShare(long assetUnitId, DynamicObject[] realCards) {
        for (DynamicObject realCard : realCards) {
            String number = realCard.getString("number");
            if (StringUtils.isNotBlank(number)) {
                CodeRuleServiceHelper.recycleNumber("fa_card_real", realCard, String.valueOf(assetUnitId), number);
            }
        }
    }
}
