package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers of the change types (fa_change_type).
 */
public class FaChangeTypeUtils {
    /** Number of the preset change type that moves cards to or from the workload method. */
    public static final String SYS_PRE_DEPREMETHOD_CHG_4_WORKLOAD = "10";

    public static boolean isSystemPreDepreMethodChg4Workload(DynamicObject changeType) {
        return changeType != null && SYS_PRE_DEPREMETHOD_CHG_4_WORKLOAD.equals(changeType.getString("number"));
    }
}
