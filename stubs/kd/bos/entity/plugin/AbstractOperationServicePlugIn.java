/* Stand-in for the platform: the base of an operation plug-in; the events do nothing by default. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperationResult operationResult;
    /** The operation's metadata: "key" (the operation key) and "type" (its kind: save, submit, audit, ...). */
    protected java.util.Map<String, Object> operateMeta = new java.util.HashMap<>();
    private OperateOption option;

    /** Called by the operation before the first event. */
    public void setContext(MainEntityType billEntityType, String opKey, OperateOption option, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.option = option;
        this.operationResult = operationResult;
        com.alibaba.fastjson.JSONObject op = billEntityType == null ? null : billEntityType.getOperations().getJSONObject(opKey);
        this.operateMeta = new java.util.HashMap<>();
        this.operateMeta.put("key", opKey);
        this.operateMeta.put("type", op == null ? null : op.getString("kind"));
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
