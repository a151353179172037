/*
 * Makes and restores backup copies of lease contracts. backup clones a contract into an unsaved
 * instance of the same type and marks it as a backup pointing to its source. copy does the
 * field-by-field transfer and recurses into entry rows. restore writes a pre-change backup back
 * onto its source contract, then deletes the post-change backups. deleteFirstBack removes
 * pre-change backups.
 */
package kd.fi.fa.business.lease.backup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 租赁合同备份：备份合同是 isbak 为是、masterid 指向原合同的一份合同副本。
 */
public class LeaseContractBackupUtils {
    /**
     * These two fields mark a copy as a backup, so copy skips them and restoring never turns the
     * original contract into a backup.
     */
    private static final List<String> OWN_FIELDS = Arrays.asList("isbak", "masterid");

    /**
     * 复制合同为备份合同（未保存）
     */
    public static DynamicObject backup(DynamicObject contract) {
        DynamicObject bak = contract.getDataEntityType().createInstance();
        copy(contract, bak);
        bak.set("isbak", true);
        // restore reads masterid to find the contract a backup belongs to.
        bak.set("masterid", contract.getPkValue());
        return bak;
    }

    /**
     * 把 from 的字段与分录写到 to 上（不含主键与备份标识）
     */
    public static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (OWN_FIELDS.contains(name)) {
                continue;
            }
            // Entry rows are rebuilt rather than merged: target rows are cleared, then one new row
            // is added and copied recursively for each source row, so the row counts end up equal.
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : from.getDynamicObjectCollection(name)) {
                    copy(row, rows.addNew());
                }
            } else {
                to.set(name, from.get(name));
            }
        }
    }

    /**
     * 用变更前备份恢复原合同，并删除变更后备份
     */
    public static void restore(List<RestoreLeaseContractInfo> infoList) {
        List<Object> afterIds = new ArrayList<>(infoList.size());
        for (RestoreLeaseContractInfo info : infoList) {
            DynamicObject before = BusinessDataServiceHelper.loadSingle(info.getBeforeBackupedContrId(), "fa_lease_contract");
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(before.getLong("masterid"), "fa_lease_contract");
            // Overwrites the original's fields with the pre-change values before it is saved.
            copy(before, contract);
            SaveServiceHelper.save(new DynamicObject[]{contract});
            afterIds.add(info.getAfterBackupedContrId());
        }
        // All post-change backups are deleted in one call, after every restored contract has been
        // saved.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_lease_contract"), afterIds.toArray());
    }

    /**
     * 删除变更前备份的合同
     */
    public static void deleteFirstBack(List<Long> befContractIds) {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_lease_contract"), befContractIds.toArray());
    }
}
