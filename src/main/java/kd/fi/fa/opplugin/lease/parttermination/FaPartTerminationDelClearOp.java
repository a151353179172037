/*
 * Deletes the clear bills generated from the selected part-termination bills and resets those
 * bills' clrpushstatus to "A". Extra fields are loaded first and two validators are registered.
 * Inside the operation transaction it collects the selected bill ids and finds the matching
 * fa_clearbill keys. It then unaudits those clear bills, deletes them, and saves the updated
 * status. Any failed step throws KDBizException, so no later step runs.
 */
package kd.fi.fa.opplugin.lease.parttermination;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.opplugin.lease.parttermination.validator.FaPartTermFutureValidator;
import kd.fi.fa.opplugin.lease.parttermination.validator.FaPartTerminationDelClearValidator;

/**
 * 部分终止删除清理单
 *
 */
public class FaPartTerminationDelClearOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the fields added here are loaded onto the bills handed to the validators and to
        // beginOperationTransaction; clrpushstatus must be among them because it is set and saved
        // below.
        e.getFieldKeys().add("clrpushstatus");
        e.getFieldKeys().add("leasecontract");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("pushstatus");
        e.getFieldKeys().add("effectivedate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators registered here run before beginOperationTransaction.
        e.addValidator(new FaPartTerminationDelClearValidator());
        e.addValidator(new FaPartTermFutureValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        super.beginOperationTransaction(e);

        // Capacity is preset to the number of selected bills, since exactly one id is added per
        // bill.
        List<Long> billIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject bill : e.getDataEntities()) {
            billIds.add(bill.getLong("id"));
        }

        QFilter qFilter = new QFilter("srcbill", "in", billIds);
        // The clearsource condition leaves out clear bills from other sources whose srcbill holds
        // one of the same ids.
        qFilter.and("clearsource", "=", FaClearSourceEnum.LEASE_PARTTERMINATION.name());
        List<Object> clearBillIds = QueryServiceHelper.queryPrimaryKeys("fa_clearbill", qFilter.toArray(), "id", -1);

        // With no matching clear bill the method returns early, so clrpushstatus is neither
        // changed nor saved.
        if (clearBillIds.isEmpty()) {
            return;
        }

        // 先执行反审核
        OperateOption option = OperateOption.create();
        // These option variables are read by the fa_clearbill unaudit operation; the first marks
        // the call as coming from lease.
        option.setVariableValue("unAuditFromLease", "true");// 来源租赁的反审核
        option.setVariableValue("ignoreSourceFlagValidate", "true");
        option.setVariableValue("ishasright", String.valueOf(true));

        // Unaudit runs before delete, and the delete is reached only when the unaudit of every
        // found clear bill succeeds.
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "fa_clearbill",
                clearBillIds.toArray(), option);
        if (!unauditResult.isSuccess()) {
            // With no top-level message, only the first error's message is used, prefixed with the
            // localized clear-bill label; with no errors at all, the whole result's toString is
            // used.
            if (StringUtils.isEmpty(unauditResult.getMessage())) {
                List<OperateErrorInfo> allErrorInfo = unauditResult.getAllErrorInfo();
                if (!allErrorInfo.isEmpty()) {
                    String errMsg = ResManager.loadKDString("清理单", "FaPartTerminationDelClearOp_2",
                            "fi-fa-opplugin", new Object[0]);
                    throw new KDBizException(errMsg + allErrorInfo.get(0).getMessage());
                } else {
                    throw new KDBizException(unauditResult.toString());
                }
            } else {
                // The top-level message and every error or validation message are joined with no
                // separator into one exception text.
                StringBuilder sb = new StringBuilder();
                sb.append(unauditResult.getMessage());
                for (IOperateInfo info : unauditResult.getAllErrorOrValidateInfo()) {
                    sb.append(info.getMessage());
                }
                throw new KDBizException(sb.toString());
            }
        }

        // 执行删除
        option = OperateOption.create();
        // These variables are read by the fa_clearbill delete operation.
        option.setVariableValue("deleteClearBillByUnAudit", "true");
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult deleteResult =
                OperationServiceHelper.executeOperate("delete", "fa_clearbill", clearBillIds.toArray(), option);
        // Only a fully successful delete sets clrpushstatus to "A" on every selected bill; the
        // explicit save is what persists that change.
        if (deleteResult.isSuccess()) {
            for (DynamicObject bill : e.getDataEntities()) {
                bill.set("clrpushstatus", "A");
            }
            SaveServiceHelper.save(e.getDataEntities());
        } else {
            // The delete result's message fills the %1$s placeholder of the localized text.
            String deleteErrorMsg = String.format(ResManager.loadKDString("删除清理单操作失败，请联系管理员排查与分析，操作失败原因：%1$s", "FaPartTerminationDelClearOp_1",
                    "fi-fa-opplugin", new Object[0]), deleteResult.getMessage());
            throw new KDBizException(deleteErrorMsg);
        }

    }
}
