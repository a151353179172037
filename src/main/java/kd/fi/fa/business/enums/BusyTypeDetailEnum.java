package kd.fi.fa.business.enums;

/**
 * 业务影响的卡片类型：实物卡片、财务卡片或两者
 */
public enum BusyTypeDetailEnum {
    /** 实物变更 */
    REAL_CHG,
    /** 财务变更 */
    FIN_CHG,
    /** 实物和财务变更 */
    REAL_FIN_CHG
}
