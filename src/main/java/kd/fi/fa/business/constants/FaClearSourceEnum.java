package kd.fi.fa.business.constants;

/**
 * 清理单来源，清理单 clearsource 字段存的是枚举名
 */
public enum FaClearSourceEnum {
    /** 合并生成 */
    MERGE,
    /** 租赁终止生成 */
    LEASE_TERMINATION,
    /** 租赁部分终止生成 */
    LEASE_PARTTERMINATION
}
