/*
 * Blocks deleting the change bill or clear bill pushed from a lease bill when the same contract
 * already has a later-effective lease change bill or part-termination bill. validate picks the
 * bills that qualify, throws on any bill without a contract, and queries the other bills of those
 * contracts newest first. It hands each result to validateHistory, which keeps the latest
 * effective date per contract and adds an error to each bill effective before it.
 */
package kd.fi.fa.opplugin.lease.parttermination.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 租赁部分终止单后续单据校验器
 *
 */
public class FaPartTermFutureValidator extends AbstractValidator {
    @Override
    public void validate() {
        // deleteassetchange means the change bill is being deleted and any other key means the
        // clear bill; the flag decides both the push status that qualifies a bill and the error
        // wording.
        boolean isDelChangebill = "deleteassetchange".equals(this.getOperateKey());
        List<Object> contractIds = new ArrayList<>(this.dataEntities.length);
        List<Object> billIds = new ArrayList<>(this.dataEntities.length);
        // 1、根据合同id是否存在合同变更/部分终止单
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bill = entity.getDataEntity();

            DynamicObject contract = bill.getDynamicObject("leasecontract");
            if (contract == null) {
                String msg = ResManager.loadKDString("合同数据错误。", "FaPartTermFutureValidator_1",
                    "fi-fa-opplugin", new Object[0]);
                throw new KDBizException(msg);
            }

            String pushChangeStatus = bill.getString("pushstatus");
            // A bill qualifies when its push status is C under deleteassetchange, or B under any
            // other operation.
            boolean needAdd = (isDelChangebill && "C".equals(pushChangeStatus))
                || (!isDelChangebill && "B".equals(pushChangeStatus));
            // 如果不是已下推变更单，但是又是变更单，那么也要计入校验
            if (needAdd || "fa_lease_change_bill".equals(this.entityKey)) {
                contractIds.add(contract.getPkValue());
                billIds.add(entity.getBillPkId());
            }
        }
        // 没有当前单据需要校验的数据，直接返回
        if (billIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("leasecontract", "in", contractIds);
        // 合同变更单
        if ("fa_lease_part_ter".equals(this.entityKey)) {
            // Only part-termination bills are also checked against change bills, and this query
            // runs before the exclusion below is added to the shared filter.
            DynamicObjectCollection historyChangeBills =
                QueryServiceHelper.query("fa_lease_change_bill", "id,leasecontract,effectivedate",
                    qFilter.toArray(), "effectivedate desc");
            this.validateHistory(historyChangeBills, isDelChangebill, true);
            // Drops the bills under validation so that none is compared with its own effective
            // date; qFilter is changed in place, which is why this must come after the change-bill
            // query.
            qFilter.and("id", "not in", billIds);
        }
        // 部分终止单
        DynamicObjectCollection historyPartBills =
            QueryServiceHelper.query("fa_lease_part_ter", "id,leasecontract,effectivedate",
                qFilter.toArray(), "effectivedate desc");
        this.validateHistory(historyPartBills, isDelChangebill, false);

    }

    private void validateHistory(DynamicObjectCollection historyBills, boolean isDelChangebill,
        boolean isHistoryChangeBills) {
        if (historyBills.isEmpty()) {
            return;
        }

        // 2、同一合同下生效日期最大且早于当前操作的单据所对应的生效日期的合同变更单/部分终止单的生效日期(检验合同对应的生效日期是否在当前单据的生效日期之后)
        Map<Object, Date> contractId2EffectiveDateMap = new HashMap<>(historyBills.size());
        for (DynamicObject bill : historyBills) {
            // 按生效日期倒序查询，首条即同一合同下生效日期最大的单据
            if (!contractId2EffectiveDateMap.containsKey(bill.getLong("leasecontract"))) {
                contractId2EffectiveDateMap.put(bill.getLong("leasecontract"),
                    bill.getDate("effectivedate"));
            }
        }

        // Checks every bill of the batch, not only the qualifying ones; each has a contract,
        // because validate threw otherwise.
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject contract = bill.getDynamicObject("leasecontract");
            // 早于当前操作的单据所对应的生效日期的合同变更单/部分终止单的生效日期
            if (contractId2EffectiveDateMap.containsKey(contract.getPkValue())
                && bill.getDate("effectivedate")
                    .before(contractId2EffectiveDateMap.get(contract.getPkValue()))) {
                String msg;
                // The history type names a later change bill or part-termination bill as the
                // cause, and isDelChangebill names the change bill or the clear bill as the one
                // blocked; a bill blocked by both histories gets two errors.
                if (isHistoryChangeBills) {
                    if (isDelChangebill) {
                        msg = ResManager.loadKDString("该单据的合同存在后续的租赁变更单，不允许删除当前单据的变更单。",
                            "FaPartTermFutureValidator_2", "fi-fa-opplugin", new Object[0]);
                    } else {
                        msg = ResManager.loadKDString("该单据的合同存在后续的租赁变更单，不允许删除当前单据的清理单。",
                            "FaPartTermFutureValidator_3", "fi-fa-opplugin", new Object[0]);
                    }
                } else {
                    if (isDelChangebill) {
                        msg = ResManager.loadKDString("该单据的合同存在后续的部分终止单，不允许删除当前单据的变更单。",
                            "FaPartTermFutureValidator_4", "fi-fa-opplugin", new Object[0]);
                    } else {
                        msg = ResManager.loadKDString("该单据的合同存在后续的部分终止单，不允许删除当前单据的清理单。",
                            "FaPartTermFutureValidator_5", "fi-fa-opplugin", new Object[0]);
                    }
                }
                this.addErrorMessage(entity, msg);

            }
        }
    }
}
