package kd.fi.fa.business;

/**
 * 折旧影响：变动在折旧上何时生效，折旧政策分录的 depreeffect 字段保存枚举名
 */
public enum DepreEffectEnum {

    /** 新增及清理：影响当日（按日折旧） */
    NEW_AND_CLEAR;

    /**
     * 保存到 depreeffect 字段的值
     */
    public String getName() {
        return name();
    }
}
