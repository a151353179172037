/*
 * Reads the heterogeneous migration of each org: the period up to which the org's asset data was
 * migrated from another system (fa_migrate_record: org, period). Business before the end of that
 * period belongs to the migrated data and may not be done or reopened here.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MigrateServiceUtils {

    /**
     * 各组织的迁移期间：组织id -> {periodId: 迁移期间id, enddate: 迁移期间结束日期}，未迁移的组织没有值
     */
    public static Map<Long, Map<String, Object>> getMigratePeriodDate(Set<Long> orgIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("fa_migrate_record", "org, period, period.enddate enddate",
                new QFilter("org", "in", orgIds).toArray())) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("periodId", row.getLong("period"));
            data.put("enddate", row.getDate("enddate"));
            result.put(row.getLong("org"), data);
        }
        return result;
    }
}
