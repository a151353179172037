/*
 * Rejects a merge when a card it touches has a devalue change entry dated within the period right
 * after the merge period, as the split bill does for its card. Skipped for tax-depreciation
 * business.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

public class FaMergeBillDevalueValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            // An id of 0 means no merge period is set; FaMergeBillUtils.updateMergePeriod is what
            // fills this field.
            long mergePeriodId = mergeBill.getLong(Fa.id("mergeperiod"));
            // Asks for the neighbor period at offset 1, the one after the merge period; this
            // lookup is skipped when there is no merge period.
            DynamicObject nextPeriod = mergePeriodId == 0L ? null : FaBizUtils.queryNeighborPeriod(mergePeriodId, 1);
            Set<Long> realCardIds = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            // A bill with no merge period, no following period or no real card passes without a
            // query.
            if (nextPeriod == null || realCardIds.isEmpty()) {
                continue;
            }
            // One existence query per bill: any devalue bill entry on one of the bill's real cards
            // whose business date falls between the next period's begin and end dates, both ends
            // included.
            boolean exists = QueryServiceHelper.exists("fa_asset_devalue", new QFilter[]{
                    new QFilter("changebillentry.realcard.id", "in", realCardIds),
                    new QFilter("changebillentry.bizdate", ">=", nextPeriod.getDate("begindate")),
                    new QFilter("changebillentry.bizdate", "<=", nextPeriod.getDate("enddate"))});
            if (exists) {
                addErrorMessage(dataEntity, ResManager.loadKDString("合并的卡片存在影响下期的减值业务，不允许做合并。",
                        "FaMergeBillDevalueValidator_0", "fi-fa-opplugin", new Object[0]));
            }
        }
    }
}
