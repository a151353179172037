/*
 * Stand-in for the platform: runs an operation on an entity as the platform does. It creates the
 * plug-ins registered on the operation in the entity metadata, loads the entities, runs the
 * validators (entities with errors drop out), writes by the operation's kind inside a transaction
 * (save: status A when none is set, submit: B, audit: C, unaudit: A, delete: removes the rows)
 * and calls each plug-in event in order.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.ORM;

public class OperationServiceHelper {
    private static final JSONObject NAMES = new JSONObject().fluentPut("save", "保存").fluentPut("submit", "提交")
            .fluentPut("audit", "审核").fluentPut("unaudit", "反审核").fluentPut("delete", "删除");

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public static OperationResult executeOperate(String operationKey, String entity, Object[] idsOrObjects, OperateOption option) {
        // An outermost operation is a new request: the request's thread cache starts empty.
        if (DEPTH.get()[0]++ == 0) {
            ThreadCache.clear();
        }
        try {
            return execute(operationKey, entity, idsOrObjects, option);
        } finally {
            DEPTH.get()[0]--;
        }
    }

    private static OperationResult execute(String operationKey, String entity, Object[] idsOrObjects, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        OperationResult result = new OperationResult();
        JSONObject op = type.getOperations().getJSONObject(operationKey);
        if (op == null) {
            result.setSuccess(false);
            result.setMessage("No operation " + operationKey + " on " + entity);
            return result;
        }
        option = option == null ? OperateOption.create() : option;
        String kind = op.getString("kind") == null ? "none" : op.getString("kind");
        String name = op.getString("name") != null ? op.getString("name") : NAMES.getString(kind) != null ? NAMES.getString(kind) : operationKey;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        try {
            for (Object cls : array(op, "plugins")) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) newInstance(cls.toString());
                p.setContext(type, operationKey, option, result);
                plugins.add(p);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));

            DynamicObject[] data;
            if (idsOrObjects instanceof DynamicObject[] || (idsOrObjects.length > 0 && idsOrObjects[0] instanceof DynamicObject)) {
                data = Arrays.copyOf(idsOrObjects, idsOrObjects.length, DynamicObject[].class);
            } else {
                data = ORM.load(type, Arrays.asList(idsOrObjects));
            }
            if (data.length == 0) {
                result.setSuccess(false);
                result.setMessage("No data of " + entity + " for " + operationKey);
                return result;
            }

            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(data);
            for (Object cls : array(op, "validators")) {
                addValidators.addValidator((AbstractValidator) newInstance(cls.toString()));
            }
            plugins.forEach(p -> p.onAddValidators(addValidators));
            List<ExtendedDataEntity> alive = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                alive.add(new ExtendedDataEntity(data[i], i));
            }
            ValidateContext context = new ValidateContext(type, operationKey, name);
            for (AbstractValidator v : addValidators.getValidators()) {
                if (alive.isEmpty()) {
                    break;
                }
                v.initialize(context, kind, option, alive.toArray(new ExtendedDataEntity[0]));
                v.validate();
                for (ValidationErrorInfo info : v.getErrors()) {
                    result.addErrorInfo(info);
                    if (info.getLevel() != ErrorLevel.Warning) {
                        alive.removeIf(x -> x.getRowIndex() == info.getDataEntityIndex());
                    }
                }
            }
            if (alive.isEmpty()) {
                result.setSuccess(false);
                result.setSuccessPkIds(new ArrayList<>());
                return result;
            }
            data = alive.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);

            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            data = before.getDataEntities();
            try (TXHandle tx = TX.required()) {
                try {
                    BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, data);
                    plugins.forEach(p -> p.beginOperationTransaction(begin));
                    data = begin.getDataEntities();
                    if (!begin.isCancelOperation()) {
                        write(type, kind, data);
                    }
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, data);
                    plugins.forEach(p -> p.endOperationTransaction(end));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            for (DynamicObject obj : data) {
                result.getSuccessPkIds().add(obj.getPkValue());
                ExtendedDataEntity ext = new ExtendedDataEntity(obj, 0);
                if (ext.getBillNo() != null) {
                    result.getBillNos().put(obj.getPkValue(), ext.getBillNo());
                }
            }
            result.setSuccess(result.getAllErrorInfo().stream().allMatch(i -> i.getLevel() == ErrorLevel.Warning));
            AfterOperationArgs after = new AfterOperationArgs(operationKey, data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            ReturnOperationArgs ret = new ReturnOperationArgs(result);
            plugins.forEach(p -> p.onReturnOperation(ret));
        } catch (RuntimeException e) {
            e.printStackTrace();
            result.setSuccess(false);
            result.setSuccessPkIds(new ArrayList<>());
            result.setMessage(e.getMessage());
            ReturnOperationArgs ret = new ReturnOperationArgs(result);
            plugins.forEach(p -> p.onReturnOperation(ret));
        }
        return result;
    }

    private static void write(MainEntityType type, String kind, DynamicObject[] data) {
        String status = type.getStatusField();
        switch (kind) {
            case "delete": {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject obj : data) {
                    ids.add(obj.getPkValue());
                }
                ORM.deleteRows(type, ids);
                return;
            }
            case "save":
            case "unaudit":
            case "submit":
            case "audit":
                if (status != null) {
                    String value = "submit".equals(kind) ? "B" : "audit".equals(kind) ? "C" : "A";
                    for (DynamicObject obj : data) {
                        // save keeps a status already set (by the plug-ins or before); a new bill gets A
                        if (!"save".equals(kind) || obj.getString(status) == null || obj.getString(status).isEmpty()) {
                            obj.set(status, value);
                        }
                    }
                }
                ORM.save(data);
                return;
            default:
        }
    }

    private static JSONArray array(JSONObject op, String key) {
        return op.getJSONArray(key) == null ? new JSONArray() : op.getJSONArray(key);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
