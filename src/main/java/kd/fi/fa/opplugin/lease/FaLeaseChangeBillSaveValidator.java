/*
 * Save check of lease change and partial termination bills: the contract must be set and in status
 * C, and no other bill of either kind for that contract may be in any other status. A bill without
 * such a contract gets only the first message. Otherwise each bill type is queried, and each hit
 * adds its own message, so a bill can get up to two.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租赁变更单/部分终止单保存校验：合同须已审核，且同一合同不能同时有另一张未审核的变更单或部分终止单。
 */
public class FaLeaseChangeBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject contract = bill.getDynamicObject("leasecontract");
            if (contract == null || !"C".equals(contract.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("租赁合同为空或未审核，不能变更。", "FaLeaseChangeBillSaveValidator_0", "fi-fa-opplugin"));
                // Skips the pending-bill queries, which need the contract's id.
                continue;
            }
            for (String entity : new String[]{"fa_lease_change_bill", "fa_lease_part_ter"}) {
                QFilter filter = new QFilter("leasecontract", "=", contract.getPkValue());
                // The bill's own id is excluded, so saving a pending bill again does not block on
                // itself; at most one pending bill per type is named.
                filter.and("billstatus", "!=", "C").and("id", "!=", bill.getPkValue());
                DynamicObject other = QueryServiceHelper.queryOne(entity, "billno", filter.toArray());
                if (other != null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同“%1$s”存在未审核的单据“%2$s”，请先处理。",
                            "FaLeaseChangeBillSaveValidator_1", "fi-fa-opplugin"), contract.getString("number"), other.getString("billno")));
                }
            }
        }
    }
}
