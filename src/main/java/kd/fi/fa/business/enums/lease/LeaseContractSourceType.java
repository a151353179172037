/*
 * Lists the source type code stored on a lease contract.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同来源（sourcetype）：A 为新增合同，按初始确认日计息；其余（初始化合同）按系统切换日计息
 */
public enum LeaseContractSourceType {
    A
}
