/*
 * Validates lease change and partial-termination bills on submit. For the change-bill entity it
 * requires at least one change field. For every bill it checks the effective date against the
 * lease start and end dates of the contract as it will stand after the change. A caller can supply
 * that after-change contract through buildAftContract before validate runs; it is used only for
 * the entity at row index 0, and other bills fall back to their change backup contract and then to
 * the lease contract itself.
 */
package kd.fi.fa.opplugin.lease;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;

/**
 * 租赁变更单/部分终止单提交校验：变更单须选变更项；生效日期须在变更后合同的租赁期内。
 */
public class FaLeaseChangeBillSubmitValidator extends AbstractValidator {
    /**
     * After-change contract handed in by the caller; while it is null, every bill reads its
     * contract from its own fields.
     */
    private DynamicObject aftContract;

    /**
     * Returns this so the call can be chained where the validator is built; it only takes effect
     * if called before validate.
     */
    public FaLeaseChangeBillSubmitValidator buildAftContract(DynamicObject aftContract) {
        this.aftContract = aftContract;
        return this;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The change-item check applies only when the entity key is fa_lease_change_bill, so
            // partial termination bills skip it.
            if ("fa_lease_change_bill".equals(entityKey) && LeaseChangeUtil.getChangeFields(bill).isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择变更项。", "FaLeaseChangeBillSubmitValidator_0", "fi-fa-opplugin"));
            }
            // 变更后合同取自首张单据
            DynamicObject contract = dataEntity.getRowIndex() == 0 && aftContract != null
                    ? aftContract : bill.getDynamicObject("changebakcontract");
            // Without a change backup contract the bill is checked against its lease contract as
            // it is now.
            if (contract == null) {
                contract = bill.getDynamicObject("leasecontract");
            }
            Date effectiveDate = bill.getDate("effectivedate");
            // A missing effective date fails as well; because before and after are strict, a date
            // equal to the start or end date passes.
            if (effectiveDate == null || effectiveDate.before(contract.getDate("leasestartdate"))
                    || effectiveDate.after(contract.getDate("leaseenddate"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("生效日期须在变更后合同的租赁开始日期与租赁结束日期之间。",
                        "FaLeaseChangeBillSubmitValidator_1", "fi-fa-opplugin"));
            }
        }
    }
}
