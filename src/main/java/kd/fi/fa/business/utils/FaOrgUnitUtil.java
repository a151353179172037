package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org units of the fixed-asset module.
 */
public class FaOrgUnitUtil {
    /**
     * The asset units that entrust their accounting to the accounting org (business unit
     * collaboration: asset unit fromorg -> accounting org toorg); with includeSelf the accounting
     * org itself comes first.
     */
    public static List<Long> getAssetUnitIdsByAccouting(Long accountOrgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(accountOrgId);
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz_relation", "fromorg",
                new QFilter[]{new QFilter("toorg", "=", accountOrgId)})) {
            long id = row.getLong("fromorg");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
