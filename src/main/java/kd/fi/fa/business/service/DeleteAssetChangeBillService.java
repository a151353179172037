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
     * 不校验权限地删除来源单据下推的资产变更单：已审核的先反审核，再删除；返回删除操作的结果（成功的是资产变更单id）。
     */
    public OperationResult deleteBySourceIdsIgnoreRight(Set<Long> sourceIds) {
        List<Object> ids = new ArrayList<>();
        List<Object> auditedIds = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query("fa_change_dept", "id,billstatus",
                new QFilter[]{new QFilter("sourceid", "in", sourceIds)})) {
            ids.add(bill.getLong("id"));
            if ("C".equals(bill.getString("billstatus"))) {
                auditedIds.add(bill.getLong("id"));
            }
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        // 租赁变更/部分终止下推的变更单只允许经此删除
        option.setVariableValue("allowDeleteAssetChange", String.valueOf(true));
        if (!auditedIds.isEmpty()) {
            OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "fa_change_dept", auditedIds.toArray(), option);
            if (!unauditResult.isSuccess()) {
                return unauditResult;
            }
        }
        return OperationServiceHelper.executeOperate("delete", "fa_change_dept", ids.toArray(), option);
    }
}
