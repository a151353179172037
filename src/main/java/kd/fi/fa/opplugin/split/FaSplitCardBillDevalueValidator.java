/*
 * Rejects a split when the split card has a devalue change entry dated within the period right
 * after the split period. The check is skipped entirely for tax-depreciation business.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 被拆分的卡片在拆分期间的下一期存在减值业务时，不允许做拆分
 */
public class FaSplitCardBillDevalueValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 税务折旧业务下不做此校验
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            // The split period is loaded from cache by id, and its neighbour at offset 1 is taken
            // as the next period.
            DynamicObject splitPeriod = BusinessDataServiceHelper.loadSingleFromCache(splitBill.getLong("splitperiod_id"), "bd_period");
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(splitPeriod, 1);
            // With no following period there is no date range to check, so the bill passes.
            if (nextPeriod == null) {
                continue;
            }
            // Only the bill-head split card is checked.
            long splitCardId = splitBill.getLong("split_realcard_id");
            // Both date bounds are inclusive, so entries on the first and last day of the next
            // period count.
            boolean exists = QueryServiceHelper.exists("fa_asset_devalue",
                    new QFilter[]{
                            new QFilter("changebillentry.realcard.id", "=", splitCardId),
                            new QFilter("changebillentry.bizdate", ">=", nextPeriod.getDate("begindate")),
                            new QFilter("changebillentry.bizdate", "<=", nextPeriod.getDate("enddate"))
                    });
            if (exists) {
                addErrorMessage(dataEntity, ResManager.loadKDString("被拆分卡片存在影响下期的减值业务，不允许做拆分",
                        "FaSplitCardBillDevalueValidator_0", "fi-fa-opplugin", new Object[0]));
            }
        }
    }
}
