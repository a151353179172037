/*
 * Deletes the asset change bills that were pushed from the selected lease change bills, and resets
 * a lease change bill to not pushed once all of its pushed bills are gone. Validation lets through
 * only bills with push status C that also pass the part-termination future check. After the
 * transaction, each lease change bill is mapped to the fa_change_dept rows whose sourceid points
 * at it. Bills that have such rows go to a remote delete service, and that service's outcome and
 * the local errors are merged into this operation's result.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.lease.parttermination.validator.FaPartTermFutureValidator;

/**
 * description: 删除下推的资产变更单/租赁变更单-同时删除下推的资产变更单
 *
 */
public class FaLeaseChangeDeleteAssetChangeOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(FaLeaseChangeDeleteAssetChangeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加需要用到的字段
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("leasecontract");
        fieldKeys.add("auditdate");
        fieldKeys.add("pushstatus");
        fieldKeys.add("createtime");// 部分终止
        fieldKeys.add("effectivedate");// 部分终止
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Base validators are added first, then the part-termination date check and the push
        // status check.
        super.onAddValidators(e);
        // 部分终止生效日期校验
        e.getValidators().add(new FaPartTermFutureValidator());
        // 删除已下推的变更单  选择的单据将删除下游单据
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject bill = entity.getDataEntity();
                    // Any status other than C, including an empty one, blocks the bill with an
                    // error.
                    if (!"C".equals(bill.getString("pushstatus"))) {
                        String msg = ResManager.loadKDString("单据未下推变更单，无法删除变更单。",
                                "FaLeaseChangeDeleteAssetChangeOp_1", "fi-fa-opplugin", new Object[0]);
                        addErrorMessage(entity, msg);
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 已下推资产变更单的租赁变更单ID
        Set<Long> leaseChangeBillIds = new HashSet<>(4);
        List<OperateErrorInfo> errorInfoList = new ArrayList<>(dataEntities.length);
        // 租赁变更单ID -> 下推的资产变更单ID
        Map<Long, Set<Object>> leaseId2ChangeIds = befDeleteChangeBillOp(dataEntities, leaseChangeBillIds, errorInfoList);

        // Only bills with at least one pushed asset change bill are sent; when there are none, the
        // remote call is skipped and the operation is marked failed with no successful ids.
        if (!leaseChangeBillIds.isEmpty()){
            try {
                // The delete runs as one remote call, by service and method name, for the whole id
                // set.
                OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService(
                        "fi",
                        "fa",
                        "DeleteAssetChangeBillService",
                        "deleteBySourceIdsIgnoreRight",
                        new Object[]{leaseChangeBillIds});
                // The remote result sets this operation's success flag and success id list, and
                // its errors are appended.
                operationResult.setSuccess(result.isSuccess());
                operationResult.getAllErrorInfo().addAll(result.getAllErrorInfo());
                List<Object> successPkIds = result.getSuccessPkIds();
                operationResult.setSuccessPkIds(successPkIds);
                aftDeleteChangeBillOp(leaseId2ChangeIds, successPkIds, dataEntities);
            } catch (Exception exception) {
                logger.error(exception.getMessage(), exception);
                // Any failure, including one in the post-delete status updates, is logged with its
                // stack trace and rethrown as a business exception carrying only the message.
                throw new KDBizException(exception.getMessage());
            }
        } else {
            operationResult.setSuccess(false);
            operationResult.setSuccessPkIds(new ArrayList<>(1));
        }
        // Errors for bills without pushed asset change bills are appended in both branches, after
        // any remote errors.
        operationResult.getAllErrorInfo().addAll(errorInfoList);
    }

    // 删除后处理
    private void aftDeleteChangeBillOp(Map<Long, Set<Object>> leaseId2ChangeIds, List<Object> successPkIds, DynamicObject[] dataEntities) {
        // Runs only when the service reported at least one deleted bill. It removes the deleted
        // ids from each lease change bill's set, changing the sets in the map. For example, bill
        // 10 with pushed bills {1, 2} and success ids [1] keeps {2} and stays pushed, while
        // success ids [1, 2] empty the set and mark bill 10 for reset.
        if (!successPkIds.isEmpty()) {
            List<Object> needUpdateIds = new ArrayList<>(leaseId2ChangeIds.size());
            for (Map.Entry<Long, Set<Object>> entry : leaseId2ChangeIds.entrySet()) {
                Set<Object> changeBillIds = entry.getValue();
                changeBillIds.removeAll(successPkIds); // 从下推的变更单中去除已删除成功的变更单
                if (changeBillIds.isEmpty()) {// 下推的变更单已全部删除的租赁变更单id
                    needUpdateIds.add(entry.getKey());
                }
            }

            // The bills to reset are reloaded as fa_lease_change_bill, and both the reloaded
            // copies and the matching selected bills get status A before both arrays are saved.
            DynamicObject[] updateData = BusinessDataServiceHelper.load(needUpdateIds.toArray(), EntityMetadataCache.getDataEntityType("fa_lease_change_bill"));
            // 将dataEntity中所有单据的下推状态修改为"A" 未下推
            for (DynamicObject bill : dataEntities) {
                Object id = bill.getPkValue();
                if (needUpdateIds.contains(id)) {
                    bill.set("pushstatus", "A");
                }
            }
            // 将下推的单据下推状态也修改
            for (DynamicObject data : updateData) {
                data.set("pushstatus", "A");
            }

            // The whole selected array is saved, including bills whose status did not change.
            SaveServiceHelper.save(dataEntities);
            SaveServiceHelper.save(updateData);
        }
    }

    // 删除前处理
    private Map<Long, Set<Object>> befDeleteChangeBillOp(DynamicObject[] dataEntities, Set<Long> leaseChangeBillIds, List<OperateErrorInfo> errorInfoList) {
        // Builds the map from each lease change bill id to the ids of the fa_change_dept rows
        // whose sourceid is that bill. It then splits the selected bills: bills with rows go into
        // the caller's id set, and the rest get an error keyed by primary key and billno. Both the
        // set and the error list are filled through the parameters.
        Set<Long> leaseChangeIds = Arrays.stream(dataEntities)
            .map(v -> v.getLong("id"))
            .collect(Collectors.toSet());
        DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept",
            Fa.comma(new String[]{"id", "sourceid"}),
            new QFilter[]{new QFilter("sourceid", "in", leaseChangeIds)});

        // 租赁变更单ID -> 下推的资产变更单ID
        Map<Long, Set<Object>> leaseId2ChangeIds = new HashMap<>(leaseChangeBillIds.size(), 1);
        for (DynamicObject changeBill : changeBills) {
            long leaseChangeId = changeBill.getLong("sourceid");
            long changeBillId = changeBill.getLong("id");
            // A lease change bill with several pushed bills gathers all of their ids in one set.
            Set<Object> changeBillIds = leaseId2ChangeIds.computeIfAbsent(leaseChangeId, v -> new HashSet<>(2, 1));
            changeBillIds.add(changeBillId);
        }

        for (DynamicObject dataEntity : dataEntities) {
            Long leaseChangeId = dataEntity.getLong("id");
            // A bill with no matching rows is never sent to the delete service; it fails only
            // through the error entry built below.
            if (leaseId2ChangeIds.containsKey(leaseChangeId)) {
                leaseChangeBillIds.add(leaseChangeId);
            } else {
                // 不存在下推的变更单，不需要调用接口处理，直接设置失败信息
                OperateErrorInfo operateError = new OperateErrorInfo();
                operateError.setPkValue(dataEntity.getPkValue());
                String leaseChangeBillNo = dataEntity.getString("billno");
                operateError.setMessage(String.format(ResManager.loadKDString("租赁变更单编号“%s”不存在关联单据，不能删除资产变更单。",
                        "FaLeaseChangeDeleteAssetChangeOp_0", "fi-fa-opplugin", new Object[0]),
                    leaseChangeBillNo));
                operateError.setLevel(ErrorLevel.Error);
                errorInfoList.add(operateError);
            }
        }
        return leaseId2ChangeIds;
    }
}
