/*
 * Finds, for each depreciation use and real-card master id that appears as an incoming card on an
 * audited merge bill, the period of the latest such merge. One query returns a row per
 * incoming-card entry. The rows are grouped by key, keeping the period whose begin date is latest.
 * Each winning period is then loaded from cache once per key.
 */
package kd.fi.fa.business.merge.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.merge.IFaMergeBillService;

public class FaMergeBillServiceImpl implements IFaMergeBillService {

    @Override
    public Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIds) {
        Map<String, DynamicObject> result = new HashMap<>(realCardMasterIds.size());
        // An empty set returns an empty map without running the query.
        if (realCardMasterIds.isEmpty()) {
            return result;
        }
        Map<String, Date> key2BeginDate = new HashMap<>(realCardMasterIds.size());
        Map<String, Long> key2PeriodId = new HashMap<>(realCardMasterIds.size());
        for (DynamicObject row : QueryServiceHelper.query("fa_mergebill",
                "mergeperiod,mergeperiod.begindate begindate,inentryentity.indepreuse depreuse,inentryentity.inrealcard.masterid masterid",
                new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("inentryentity.inrealcard.masterid", "in", realCardMasterIds)})) {
            // Keys read as depreciation use id, underscore, master id, e.g. "123_456", matching
            // the interface's documented format.
            String key = row.getLong("depreuse") + "_" + row.getLong("masterid");
            Date beginDate = row.getDate("begindate");
            // Rows without a begin date are ignored. On equal begin dates the first row seen wins,
            // because only a strictly later date replaces it.
            if (beginDate != null && (!key2BeginDate.containsKey(key) || beginDate.after(key2BeginDate.get(key)))) {
                key2BeginDate.put(key, beginDate);
                key2PeriodId.put(key, row.getLong("mergeperiod"));
            }
        }
        for (Map.Entry<String, Long> entry : key2PeriodId.entrySet()) {
            result.put(entry.getKey(), BusinessDataServiceHelper.loadSingleFromCache(entry.getValue(), "bd_period"));
        }
        return result;
    }
}
