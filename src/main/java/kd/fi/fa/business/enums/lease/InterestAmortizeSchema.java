package kd.fi.fa.business.enums.lease;

/**
 * 利息摊销方案（系统参数 interest_amortize_schema）
 */
public enum InterestAmortizeSchema {
    /** 按日计息 */
    A,
    /** 按月计息 */
    B
}
