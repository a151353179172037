/*
 * Profit centers of the fixed-asset cards and bills. An org uses them when its fixed-asset
 * parameter enable_profit_center is on. The profit centers an org may choose are the enabled
 * bd_profitcenter rows of that org; an org's default one is the profitcenter set on the org
 * (bos_org), and a cost center's one is the profitcenter set on the cost center (bos_costcenter).
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaProfitCenterUtils {

    /**
     * 组织id -> 是否启用利润中心参数
     */
    public static Map<Long, Boolean> batchCheckOrgOpenProfitCenter(Collection<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            result.put(orgId, SystemParamHelper.getBooleanParam("enable_profit_center", orgId, false));
        }
        return result;
    }

    /**
     * 组织id -> 组织下可用（已启用）的利润中心id；每个组织都有值，无可用利润中心时为空列表
     */
    public static Map<Long, List<Long>> batchGetEnableProfitCenter4OrgIds(Collection<Long> orgIds) {
        Map<Long, List<Long>> result = new HashMap<>(orgIds.size());
        orgIds.forEach(orgId -> result.put(orgId, new ArrayList<>()));
        for (DynamicObject row : QueryServiceHelper.query("bd_profitcenter", "id,org",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("enable", "=", true)})) {
            result.get(row.getLong("org")).add(row.getLong("id"));
        }
        return result;
    }

    /**
     * 组织id -> 组织映射的利润中心（组织上未设置时不含该组织）
     */
    public static Map<Long, DynamicObject> batchGetProfitCenterMapping4OrgIds(Collection<Long> orgIds) {
        return loadProfitCenters("bos_org", orgIds);
    }

    /**
     * 成本中心id -> 成本中心上设置的利润中心（未设置时不含该成本中心）
     */
    public static Map<Long, DynamicObject> getProfitCenter4CostCenterIds(Collection<Long> costCenterIds) {
        return loadProfitCenters("bos_costcenter", costCenterIds);
    }

    private static Map<Long, DynamicObject> loadProfitCenters(String entity, Collection<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return result;
        }
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id,profitcenter", new QFilter("id", "in", ids).toArray())) {
            DynamicObject profitCenter = obj.getDynamicObject("profitcenter");
            if (profitCenter != null) {
                result.put(obj.getLong("id"), profitCenter);
            }
        }
        return result;
    }
}
