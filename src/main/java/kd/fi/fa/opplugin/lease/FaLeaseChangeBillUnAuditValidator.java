/*
 * Blocks unaudit of a lease change or partial-termination bill in two cases: the bill already has
 * downstream documents, or the same contract has an audited bill with a later effective date. The
 * checks are independent, so one bill can collect up to three messages. The later-bill lookup is
 * shared with FaLeaseChangeBillAuditValidator through its static getLaterAuditedBillNo.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 租赁变更单/部分终止单反审核校验：已下推资产变更单或已生成清理单的不能反审核，合同有生效日期更晚的已审核单据时也不能。
 */
public class FaLeaseChangeBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Only the status value "C" blocks here; per the message, it means an asset change
            // bill was pushed from this bill.
            if ("C".equals(bill.getString("pushstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据已下推资产变更单，请先删除变更单。", "FaLeaseChangeBillUnAuditValidator_0", "fi-fa-opplugin"));
            }
            if ("C".equals(bill.getString("clrpushstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据已生成清理单，请先删除清理单。", "FaLeaseChangeBillUnAuditValidator_1", "fi-fa-opplugin"));
            }
            // A null result means there is no later audited bill; any other value is the bill
            // number shown in the message.
            String laterBillNo = FaLeaseChangeBillAuditValidator.getLaterAuditedBillNo(bill);
            if (laterBillNo != null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同存在生效日期更晚的已审核单据“%s”，不能反审核。",
                        "FaLeaseChangeBillUnAuditValidator_2", "fi-fa-opplugin"), laterBillNo));
            }
        }
    }
}
