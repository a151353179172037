/* Stand-in for the platform: an error message of an operation, tied to one data entity. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private Object pkValue;
    private ErrorLevel level = ErrorLevel.Error;
    private int dataEntityIndex;
    private String title;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, ErrorLevel level, Object pkValue) {
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    /** The level by its name ("Error", "FatalError", "Warning"). */
    public void setErrorLevel(String level) {
        this.level = ErrorLevel.valueOf(level);
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "[" + level + "] " + (pkValue == null ? "" : pkValue + " ") + (title == null ? "" : title) + ": " + message;
    }
}
