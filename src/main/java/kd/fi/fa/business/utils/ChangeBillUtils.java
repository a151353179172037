package kd.fi.fa.business.utils;

import kd.fi.fa.business.constants.FaChangeItem;

/**
 * Helpers of the change bill's field entries.
 */
public class ChangeBillUtils {
    /**
     * True for a financial card field among the preset depreciation items, i.e. a change that can
     * be applied to depreciation (retrospectively or in future).
     */
    public static boolean canAdjustDepre(String field) {
        return field != null && field.startsWith("fa_card_fin.") && FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(field);
    }
}
