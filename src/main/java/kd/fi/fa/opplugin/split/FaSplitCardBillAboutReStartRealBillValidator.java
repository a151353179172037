/*
 * A split card may not be on a restart bill (a cleared card used again) that is not yet audited,
 * nor on one dated after the split date. Skipped for tax-depreciation business.
 */
package kd.fi.fa.opplugin.split;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.Fa;

public class FaSplitCardBillAboutReStartRealBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Tax-depreciation business skips the whole check for every bill.
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            long splitCardId = splitBill.getLong(Fa.id("split_realcard"));
            // A card id of 0 means no card is chosen, so the bill is not checked.
            if (splitCardId == 0L) {
                continue;
            }
            // Either condition is enough: a bill not in status C at any date, or a bill in status
            // C whose restart date is after the split date. An audited restart on the split date
            // itself passes.
            QFilter pendingOrLater = new QFilter("billstatus", "!=", "C").or(new QFilter("restartdate", ">", splitBill.getDate("splitdate")));
            Set<String> billNos = new LinkedHashSet<>();
            // Matches any restart entry row that names the card; a bill with several such rows
            // gives its number once, since the linked set drops duplicates.
            for (DynamicObject row : QueryServiceHelper.query("fa_restartrealbill", "billno",
                    new QFilter[]{new QFilter("restartentity.realcard", "=", splitCardId), pendingOrLater})) {
                billNos.add(row.getString("billno"));
            }
            // All matching bill numbers, joined by commas, go into a single message for the split
            // bill.
            if (!billNos.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分的卡片在已折旧停用卡片再使用单“%s”上（未审核或晚于拆分日期），不能拆分。",
                        "FaSplitCardBillAboutReStartRealBillValidator_0", "fi-fa-opplugin", new Object[0]), String.join(",", billNos)));
            }
        }
    }
}
