/*
 * Helpers on financial cards (fa_card_fin). An initial card is one of no period (period 0): it is
 * entered before its asset book is enabled. Whether the work-load unit must be filled is what the
 * card's metadata says of that field.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class FaFinCardUtil {

    /**
     * 是否初始化财务卡片（期间为空）
     */
    public static boolean isInitFinCard(long periodId) {
        return periodId == 0L;
    }

    /**
     * 财务卡片的工作量单位是否必录
     */
    public static boolean isMustInputWorkLoadUnit() {
        DynamicProperty prop = EntityMetadataCache.getDataEntityType("fa_card_fin").getProperty("workloadunit");
        return prop != null && prop.isMustInput();
    }
}
