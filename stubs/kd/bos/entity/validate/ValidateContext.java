/* Stand-in for the platform: what a validator knows of the operation it runs in. */
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType entityType;
    private final String operateKey;
    private final String operateName;

    public ValidateContext(MainEntityType entityType, String operateKey, String operateName) {
        this.entityType = entityType;
        this.operateKey = operateKey;
        this.operateName = operateName;
    }

    public MainEntityType getSubEntityType() {
        return entityType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateName() {
        return operateName;
    }
}
