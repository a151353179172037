/*
 * Reads the fixed-asset system parameters of an org. They are stored as enabled fa_billparam rows
 * of that org; a parameter with no row reads as the default the caller gives.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class SystemParamHelper {

    /** 变更单是否允许变更后值为空 */
    private static final String CHANGE_EMPTY = "change_empty";

    public static String getStringParam(String key, Long orgId, String defaultValue) {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("org", "=", orgId));
        DynamicObjectCollection rows = FaBillParamUtils.query(key, filters);
        return rows.isEmpty() || rows.get(0).getString("value") == null ? defaultValue : rows.get(0).getString("value");
    }

    public static boolean getBooleanParam(String key, Long orgId, boolean defaultValue) {
        String value = getStringParam(key, orgId, null);
        return value == null ? defaultValue : "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
    }

    /**
     * 各组织的“变更后值允许为空”参数，每个组织都有值，未设置时为false
     */
    public static Map<Long, Boolean> getChangeEmptyParam(List<Long> orgIds) {
        return FaBillParamUtils.getBooleanValueByOrgs(CHANGE_EMPTY, orgIds);
    }
}
