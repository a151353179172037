/*
 * Tells whether a batch belongs to tax depreciation, so the ordinary plug-ins and validators skip
 * it. A financial card belongs to it when its depreciation use has taxdepre set. A business bill
 * belongs to it when it names depreciation uses (on its rows, or on its header for bills without
 * such rows) and every one of them has taxdepre set. A batch belongs to it when every entity does.
 */
package kd.fi.fa.business.busypluginswitch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class FinSwitchUtils {

    /** 业务单据的分录及其折旧用途字段 */
    private static final Map<String, String[]> BUSY_DEPREUSE_FIELDS = new HashMap<>(8);

    static {
        BUSY_DEPREUSE_FIELDS.put("fa_clearbill", new String[]{"detail_entry", "depreuse"});
        BUSY_DEPREUSE_FIELDS.put("fa_change_dept", new String[]{"fieldentry", "depreuse1"});
        BUSY_DEPREUSE_FIELDS.put("fa_assetsplitbill", new String[]{"assetsplitentry", "bef_depreuse"});
        BUSY_DEPREUSE_FIELDS.put("fa_mergebill", new String[]{"inentryentity", "indepreuse"});
        BUSY_DEPREUSE_FIELDS.put("fa_restartrealbill", new String[]{"restartentity", "entitydepreuse"});
    }

    public static Boolean isTaxDepre4Fin(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return Boolean.FALSE;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject card = dataEntity.getDataEntity();
            if (card.getDataEntityType().getProperty("depreuse") == null || !isTaxDepreUse(card.getDynamicObject("depreuse"))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    public static Boolean isTaxDepre4Busy(ExtendedDataEntity[] dataEntities) {
        return dataEntities == null ? Boolean.FALSE
                : isTaxDepre4Busy(Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new));
    }

    /** The same for the bills of an operation event. */
    public static Boolean isTaxDepre4Busy(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return Boolean.FALSE;
        }
        for (DynamicObject bill : bills) {
            String[] fields = BUSY_DEPREUSE_FIELDS.get(bill.getDataEntityType().getName());
            if (fields == null) {
                if (bill.getDataEntityType().getProperty("depreuse") == null || !isTaxDepreUse(bill.getDynamicObject("depreuse"))) {
                    return Boolean.FALSE;
                }
                continue;
            }
            boolean hasRow = false;
            for (DynamicObject row : bill.getDynamicObjectCollection(fields[0])) {
                if (!isTaxDepreUse(row.getDynamicObject(fields[1]))) {
                    return Boolean.FALSE;
                }
                hasRow = true;
            }
            if (!hasRow) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    private static boolean isTaxDepreUse(DynamicObject depreUse) {
        return depreUse != null && depreUse.getBoolean("taxdepre");
    }
}
