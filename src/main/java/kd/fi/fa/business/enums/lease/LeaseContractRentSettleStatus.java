package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同摊销与计息状态（rentsettlestatus）
 */
public enum LeaseContractRentSettleStatus {
    /** 已生成摊销与计息 */
    C
}
