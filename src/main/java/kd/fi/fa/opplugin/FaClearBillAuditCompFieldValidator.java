/*
 * The comparison of FaClearBillSubmitCompFieldValidator run again on audit: a card may change
 * between submit and audit (a later change bill or depreciation), and the audit writes the clear
 * values to the card.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.resource.ResManager;

/**
 * 审核时校验财务卡片比较字段是否变化
 */
public class FaClearBillAuditCompFieldValidator extends FaClearBillSubmitCompFieldValidator {

    @Override
    protected String getChangedTemplate() {
        return ResManager.loadKDString("第%1$s行，财务卡片“%2$s”数据在提交后已发生变化（%3$s），请撤销提交后重新制单。",
                "FaClearBillAuditCompFieldValidator_0", "fi-fa-opplugin", new Object[0]);
    }
}
