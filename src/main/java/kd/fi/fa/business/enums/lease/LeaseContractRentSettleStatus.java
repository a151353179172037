package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同摊销与计息状态
 */
public enum LeaseContractRentSettleStatus {
    /** 未生成 */
    A,
    /** 已生成 */
    C
}
