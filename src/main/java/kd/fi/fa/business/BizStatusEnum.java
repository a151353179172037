package kd.fi.fa.business;

/**
 * 实物卡片业务状态，卡片上存的是枚举名（如 "READY"）
 */
public enum BizStatusEnum {
    /** 就绪，可做业务 */
    READY,
    /** 变更中 */
    CHG,
    /** 拆分中 */
    SPLIT,
    /** 部分清理 */
    CLEAR_PART,
    /** 全部清理 */
    CLEAR_ALL,
    /** 已删除（已清理） */
    DELETE,
    /** 合并中 */
    MERGING,
    /** 重启中 */
    RESTARTING
}
