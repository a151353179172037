package kd.fi.fa.business;

/**
 * 卡片来源标识，卡片上存的是枚举名
 */
public enum SourceFlagEnum {
    /** 租赁合同生成 */
    LEASECONTRACT,
    /** 初始化租赁合同生成 */
    INITLEASECONTRACT,
    /** 拆分生成 */
    SPLIT,
    /** 数据资产生成 */
    DATAASSET
}
