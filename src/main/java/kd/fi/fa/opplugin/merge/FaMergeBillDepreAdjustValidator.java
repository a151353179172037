/*
 * Rejects a merge when a card it touches is on a depreciation adjust bill not yet audited.
 * Skipped for tax-depreciation business.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

public class FaMergeBillDepreAdjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        FaMergeBillUtils.rejectCardsOnBills(this, "fa_depreadjustbill", "entryentity.realcard",
                mergeBill -> new QFilter("billstatus", "!=", "C"), ResManager.loadKDString("卡片存在未审核的折旧调整单“%s”，不能合并。",
                        "FaMergeBillDepreAdjustValidator_0", "fi-fa-opplugin", new Object[0]));
    }
}
