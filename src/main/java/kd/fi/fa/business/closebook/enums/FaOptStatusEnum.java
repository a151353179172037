/*
 * Operation types of the close-book log; getType gives the value stored in opttype.
 */
package kd.fi.fa.business.closebook.enums;

/**
 * 关账日志的操作类型
 */
public enum FaOptStatusEnum {

    /** 反关账 */
    REOPEN("reopen");

    private final String type;

    FaOptStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
