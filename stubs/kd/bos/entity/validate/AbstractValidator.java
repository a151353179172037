/*
 * Stand-in for the platform: a check run on the data entities of an operation before it writes.
 * Messages of level Error or FatalError take their entity out of the operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    private String operateType;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private ValidateContext validateContext;
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation before validate. */
    public void initialize(ValidateContext context, String operateType, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.validateContext = context;
        // Here entityKey is always the bill's own key, because this ValidateContext returns the
        // main type; in the platform a validator bound to an entry gets that entry's key.
        this.entityKey = context.getSubEntityType().getName();
        this.operateKey = context.getOperateKey();
        this.operateType = operateType;
        this.option = option;
        this.dataEntities = dataEntities;
        this.operationName = context.getOperateName();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        ValidationErrorInfo info = new ValidationErrorInfo(message, level, dataEntity.getBillPkId());
        info.setDataEntityIndex(dataEntity.getRowIndex());
        info.setTitle(dataEntity.getBillNo());
        errors.add(info);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        addMessage(dataEntity, message, level);
        errors.get(errors.size() - 1).setTitle(title);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

}
