/*
 * Records of depreciation systems (fa_depresystem_record): each save writes one row per policy
 * entry of the system as saved, stamped with the time, so the policy in force at any time can be
 * read back.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FaDepreSystemRecordUtil {

    private static final String[] ENTRY_FIELDS = {"assetcat", "nodepre", "depremethod", "workloadunit", "expectuse",
            "netresidualvalrate", "depreeffect", "adddeprerule", "cleardeprerule"};

    /**
     * 记录折旧体系的各条折旧政策
     */
    public static void recordBills(DynamicObject[] bills) {
        Date now = new Date();
        List<DynamicObject> records = new ArrayList<>(bills.length * 4);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("assetpolicy_entry")) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fa_depresystem_record");
                record.set("depresystem", bill.getPkValue());
                record.set("recordtime", now);
                for (String field : ENTRY_FIELDS) {
                    record.set(field, entry.get(field));
                }
                records.add(record);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
