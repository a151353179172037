package kd.fi.fa.business.merge.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.merge.IFaMergeBillService;

public class FaMergeBillServiceImpl implements IFaMergeBillService {
    @Override
    public Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIds) {
        Map<String, DynamicObject> result = new HashMap<>(realCardMasterIds.size());
        if (realCardMasterIds.isEmpty()) {
            return result;
        }
        QFilter[] filters = new QFilter[]{new QFilter("billstatus", "=", "C"),
                new QFilter("inentryentity.inrealcardmasterid", "in", realCardMasterIds)};
        String fields = "inentryentity.inrealcardmasterid masterid, inentryentity.indepreuse depreuse, "
                + "mergeperiod.id id, mergeperiod.begindate begindate, mergeperiod.enddate enddate";
        for (DynamicObject row : QueryServiceHelper.query("fa_mergebill", fields, filters)) {
            String key = row.getLong("depreuse") + "_" + row.getLong("masterid");
            DynamicObject latest = result.get(key);
            if (latest == null || latest.getDate("begindate").before(row.getDate("begindate"))) {
                result.put(key, row);
            }
        }
        return result;
    }
}
