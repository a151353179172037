/*
 * Reads the fixed-asset bill parameters (fa_billparam, table t_fa_billparam): one row per org and
 * parameter key, its value held as text ("true"/"false"). Only enabled rows count. A row of org 0
 * holds the setting for every org. A parameter with no row reads as false.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaBillParamUtils {

    private static final String ENTITY = "fa_billparam";

    /**
     * 读取参数值：组织为空时读全局（组织0）参数，entity为空时不作条件
     */
    public static boolean getBooleanValue(Long orgId, String appId, String entity, String param) {
        // A null org becomes org 0, so this reads only the global row and never falls back from an
        // org's own row to the global one.
        DynamicObject row = queryOne(orgId == null ? 0L : orgId, entity, param);
        // With no enabled row the result is false rather than an error; if several rows match, for
        // example when entity is null, the first one loaded is used.
        return row != null && row.getBoolean("value");
    }

    /**
     * 读取参数值：先取组织自己的参数，组织没有时取全局（组织0）参数
     */
    public static boolean getBooleanValueV2(Long orgId, String appId, String entity, String param) {
        // The org's own row is tried first; a null org skips that lookup and goes straight to the
        // global row.
        DynamicObject row = orgId == null ? null : queryOne(orgId, entity, param);
        if (row == null) {
            // Fallback example: org 100 has no row, and org 0 holds "true", so the result is true.
            row = queryOne(0L, entity, param);
        }
        return row != null && row.getBoolean("value");
    }

    /**
     * 按参数名和附加条件查询启用的参数，全局参数（组织0）排在前面
     */
    public static DynamicObjectCollection query(String param, List<QFilter> qFilters) {
        // The caller's list is copied so the two added filters do not change it.
        List<QFilter> filters = new ArrayList<>(qFilters);
        filters.add(new QFilter("param", "=", param));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "org,param,value",
                filters.toArray(new QFilter[0]), "org");
        // The loaded array is wrapped in a collection of the bill-parameter type so callers can
        // iterate over it and index it.
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(ENTITY), null, Arrays.asList(rows));
    }

    /**
     * 各组织自己的布尔参数，每个组织都有值，无参数行时为false
     */
    public static Map<Long, Boolean> getBooleanValueByOrgs(String param, Collection<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Each requested org starts at false, so orgs without a row still get an entry.
            result.put(orgId, Boolean.FALSE);
        }
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("org", "in", orgIds));
        for (DynamicObject row : query(param, filters)) {
            // A row overwrites the default; if one org has several enabled rows, the later row in
            // load order wins.
            result.put(row.getLong("org.id"), row.getBoolean("value"));
        }
        return result;
    }

    private static DynamicObject queryOne(long orgId, String entity, String param) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("org", "=", orgId));
        // A null entity drops the entity condition, so rows of any entity match.
        if (entity != null) {
            filters.add(new QFilter("entity", "=", entity));
        }
        DynamicObjectCollection rows = query(param, filters);
        // An empty result returns null, which the boolean readers turn into false.
        return rows.isEmpty() ? null : rows.get(0);
    }
}
