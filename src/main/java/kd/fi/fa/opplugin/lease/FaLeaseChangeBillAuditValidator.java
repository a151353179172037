/*
 * Audit check of lease change and partial termination bills: a bill is refused while an audited
 * bill of either kind for the same contract has a later effective date, so these bills are audited
 * in effective date order. The queries run per bill and per bill type.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租赁变更单/部分终止单审核校验：同一合同的变更按生效日期先后审核，已有生效日期更晚的已审核单据时不能审核。
 */
public class FaLeaseChangeBillAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String laterBillNo = getLaterAuditedBillNo(dataEntity.getDataEntity());
            if (laterBillNo != null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同存在生效日期更晚的已审核单据“%s”，不能审核。",
                        "FaLeaseChangeBillAuditValidator_0", "fi-fa-opplugin"), laterBillNo));
            }
        }
    }

    /**
     * 同一合同下生效日期晚于本单的已审核变更单或部分终止单的编号，没有时为 null
     */
    static String getLaterAuditedBillNo(DynamicObject bill) {
        // Change bills are searched before partial terminations, and the first hit is the one
        // reported; queryOne returns at most one row.
        for (String entity : new String[]{"fa_lease_change_bill", "fa_lease_part_ter"}) {
            QFilter filter = new QFilter("leasecontract", "=", bill.getLong("leasecontract.id"));
            // The bill itself is excluded by id, and a bill with the same effective date does not
            // block, because the comparison is strictly later.
            filter.and("billstatus", "=", "C").and("effectivedate", ">", bill.getDate("effectivedate"))
                    .and("id", "!=", bill.getPkValue());
            DynamicObject later = QueryServiceHelper.queryOne(entity, "billno", filter.toArray());
            if (later != null) {
                return later.getString("billno");
            }
        }
        return null;
    }
}
