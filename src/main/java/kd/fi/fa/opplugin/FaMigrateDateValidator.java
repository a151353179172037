/*
 * Migration check of asset bills: when the bill's org was migrated from another system, the bill's
 * business date (clear, split or merge date) must be later than the end of the migration period,
 * since the business up to that date belongs to the migrated data.
 */
package kd.fi.fa.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.MigrateServiceUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 资产迁移校验
 */
public class FaMigrateDateValidator extends AbstractValidator {

    /**
     * 单据 -> 业务日期字段
     */
    private static final Map<String, String> BIZ_DATE_KEYS = new HashMap<>(4);

    static {
        BIZ_DATE_KEYS.put("fa_clearbill", "cleardate");
        BIZ_DATE_KEYS.put("fa_assetsplitbill", "splitdate");
        BIZ_DATE_KEYS.put("fa_mergebill", "mergedate");
    }

    @Override
    public void validate() {
        String dateKey = BIZ_DATE_KEYS.get(getEntityKey());
        if (dateKey == null || dataEntities.length == 0) {
            return;
        }
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            orgIds.add(dataEntity.getDataEntity().getLong(Fa.id("org")));
        }
        Map<Long, Map<String, Object>> migrateData = MigrateServiceUtils.getMigratePeriodDate(orgIds);
        if (migrateData.isEmpty()) {
            return;
        }
        String template = ResManager.loadKDString("业务日期不能早于或等于异构迁移日期%s。", "FaMigrateDateValidator_0",
                "fi-fa-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Map<String, Object> migrateOrgData = migrateData.get(bill.getLong(Fa.id("org")));
            Date bizDate = bill.getDate(dateKey);
            if (migrateOrgData == null || bizDate == null) {
                continue;
            }
            Date migrateEndDate = (Date) migrateOrgData.get("enddate");
            if (migrateEndDate != null && DateUtil.compareShortDate(bizDate, migrateEndDate) <= 0) {
                addErrorMessage(dataEntity, String.format(template, DateUtil.getShortDate().format(migrateEndDate)));
            }
        }
    }
}
