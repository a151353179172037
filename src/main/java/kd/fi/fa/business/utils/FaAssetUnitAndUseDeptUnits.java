package kd.fi.fa.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Units an asset org may use: asset units, use departments and cost centers.
 */
public class FaAssetUnitAndUseDeptUnits {
    /**
     * True when the cost center is enabled and belongs to the accounting org.
     */
    public static boolean checkCostCenterHasValidator4Org(long orgId, long costCenterId) {
        return QueryServiceHelper.exists("bos_costcenter", new QFilter[]{new QFilter("id", "=", costCenterId),
                new QFilter("accountorg", "=", orgId), new QFilter("enable", "=", true)});
    }
}
