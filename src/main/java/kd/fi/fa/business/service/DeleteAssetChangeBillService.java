/*
 * Deletes the change bills (fa_change_dept) whose source id is in the given set, with permission
 * checks bypassed through operation option variables. Audited bills are unaudited first, and any
 * whose unaudit fails are dropped from the deletion. The result returned is the delete result,
 * marked failed and carrying the unaudit errors when the unaudit did not fully succeed.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 删除由上游单据（租赁变更单/部分终止单）下推的资产变更单。
 */
public class DeleteAssetChangeBillService {

    /**
     * 不校验权限地删除来源单据下推的资产变更单：已审核的先反审核，再删除；返回删除操作的结果（成功的是已删除的资产变更单id），
     * 反审核失败的变更单不删除，其失败信息并入结果。
     */
    public OperationResult deleteBySourceIdsIgnoreRight(Set<Long> sourceIds) {
        List<Object> ids = new ArrayList<>();
        List<Object> auditedIds = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query("fa_change_dept", "id,billstatus",
                new QFilter[]{new QFilter("sourceid", "in", sourceIds)})) {
            ids.add(bill.getLong("id"));
            // Status "C" marks an audited bill, which has to be unaudited before it can be
            // deleted.
            if ("C".equals(bill.getString("billstatus"))) {
                auditedIds.add(bill.getLong("id"));
            }
        }
        OperateOption option = OperateOption.create();
        // The same option object is passed to both unaudit and delete, so both run with these
        // variables.
        option.setVariableValue("ishasright", String.valueOf(true));
        // 租赁变更/部分终止下推的变更单只允许经此删除
        option.setVariableValue("allowDeleteAssetChange", String.valueOf(true));
        OperationResult unauditResult = null;
        if (!auditedIds.isEmpty()) {
            unauditResult = OperationServiceHelper.executeOperate("unaudit", "fa_change_dept", auditedIds.toArray(), option);
            // 反审核未成功的变更单不删除
            auditedIds.removeAll(unauditResult.getSuccessPkIds());
            // After the removeAll above, auditedIds holds only the bills that failed to unaudit.
            // For example, ids [1,2,3] with audited [2,3], where only 2 unaudits, leaves audited
            // as [3] and ids as [1,2].
            ids.removeAll(auditedIds);
        }
        // With nothing left to delete, a fresh empty result stands in for the delete call.
        OperationResult result = ids.isEmpty() ? new OperationResult()
                : OperationServiceHelper.executeOperate("delete", "fa_change_dept", ids.toArray(), option);
        // Unaudit errors are merged into the delete result, so one failed unaudit marks the whole
        // call failed.
        if (unauditResult != null && !unauditResult.isSuccess()) {
            result.setSuccess(false);
            result.getAllErrorInfo().addAll(unauditResult.getAllErrorInfo());
        }
        return result;
    }
}
