/*
 * Rejects a merge when a card it touches has a change bill dated after the merge date.
 * Skipped for tax-depreciation business.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

public class FaMergeBillChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        FaMergeBillUtils.rejectCardsOnBills(this, "fa_change_dept", "fieldentry.realcard1",
                mergeBill -> new QFilter("changedate", ">", mergeBill.getDate("mergedate")), ResManager.loadKDString("卡片存在合并日期之后的变更单“%s”，不能合并。",
                        "FaMergeBillChangeValidator_0", "fi-fa-opplugin", new Object[0]));
    }
}
