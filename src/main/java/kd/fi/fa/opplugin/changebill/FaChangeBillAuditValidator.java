/*
 * Audit check of change bills: the main asset book of each org in the batch is loaded once, and
 * each bill's change date must then fall inside that book's current period. A bill whose org has
 * no main book, or whose main book has no current period, gets the first message and no date
 * check.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 变更单审核校验：记账日期须在主账簿当前期间内。
 */
public class FaChangeBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Distinct org ids, so the main books are loaded by a single call for the whole batch.
        Set<Long> orgIds = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong("org_id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> orgId2MainBook = FaBizUtils.loadMainBookByOrgIds(orgIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject mainBook = orgId2MainBook.get(bill.getLong("org_id"));
            DynamicObject curPeriod = mainBook == null ? null : mainBook.getDynamicObject("curperiod");
            if (curPeriod == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核算组织没有主账簿或主账簿没有当前期间，不能审核。", "FaChangeBillAuditValidator_0", "fi-fa-opplugin"));
                // Skips the date check, since there is no period to compare the date against.
                continue;
            }
            Date changeDate = bill.getDate("changedate");
            // before and after fail only strictly outside the period, so a change date equal to
            // the begin or end date passes; a missing change date always fails.
            if (changeDate == null || changeDate.before(curPeriod.getDate("begindate")) || changeDate.after(curPeriod.getDate("enddate"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("记账日期不在主账簿当前期间“%s”内，不能审核。", "FaChangeBillAuditValidator_1", "fi-fa-opplugin"),
                        curPeriod.getString("name")));
            }
        }
    }
}
