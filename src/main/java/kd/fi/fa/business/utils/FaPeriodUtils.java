/*
 * Finds the period just before a given one through FaBizUtils.queryNeighborPeriod, and returns it
 * only when it belongs to the same period type.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 期间工具
 */
public class FaPeriodUtils {

    private FaPeriodUtils() {
    }

    /**
     * 同一期间类型内的上一期间id；没有上一期间时返回null
     */
    public static Long getPreviousPeriodId(long periodId, long periodTypeId) {
        DynamicObject period = FaBizUtils.queryNeighborPeriod(periodId, -1);
        return period == null || period.getLong("periodtype.id") != periodTypeId ? null : period.getLong("id");
    }
}
