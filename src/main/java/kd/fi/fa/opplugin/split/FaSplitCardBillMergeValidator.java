/*
 * A card merged away into another card (mergedcard) cannot be split, and a card that took in other
 * cards by a merge bill of the split period cannot be split in that period. Skipped for
 * tax-depreciation business.
 */
package kd.fi.fa.opplugin.split;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

public class FaSplitCardBillMergeValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObject splitCard = splitBill.getDynamicObject("split_realcard");
            // A bill without a split card is passed, and the other checks for that card are left
            // to other validators.
            if (splitCard == null) {
                continue;
            }
            // A card flagged as merged away is rejected before any period lookup.
            if (splitCard.getBoolean("mergedcard")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”已被合并，不能拆分。",
                        "FaSplitCardBillMergeValidator_0", "fi-fa-opplugin", new Object[0]), splitCard.getString("number")));
                // A merged-away card reports only this message; the period check is skipped for
                // it.
                continue;
            }
            long splitPeriodId = splitBill.getLong(Fa.id("splitperiod"));
            // A masterid of 0 means the card is its own master, so its own id is used: masterid 0
            // with id 501 gives 501, and masterid 300 gives 300.
            long masterId = splitCard.getLong("masterid") == 0L ? splitCard.getLong("id") : splitCard.getLong("masterid");
            // Passes a single split period mapped to a one-element set of the master id, and asks
            // about fa_mergebill business in that period; a non-empty result is treated as a merge
            // in the split period.
            Set<Long> merged = FaBizUtils.filterHasCurPeriodBizFinIds(
                    Collections.singletonMap(splitPeriodId, Collections.singleton(masterId)), "fa_mergebill");
            // The message names the card by its number, the same as the merged-card error above.
            if (!merged.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”在拆分期间做过合并，不能拆分。",
                        "FaSplitCardBillMergeValidator_1", "fi-fa-opplugin", new Object[0]), splitCard.getString("number")));
            }
        }
    }
}
