/* Stand-in for the platform: a message a validator reports. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String message, ErrorLevel level, Object pkValue) {
        super(message, level, pkValue);
    }
}
