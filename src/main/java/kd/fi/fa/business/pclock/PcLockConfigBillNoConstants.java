package kd.fi.fa.business.pclock;

/**
 * 期末处理互斥的单据配置编号
 */
public class PcLockConfigBillNoConstants {
    /** 租赁变更单 */
    public static final String FA_LEASE_CHANGE_DEFAULT_CONFIG = "FA_LEASE_CHANGE_CONFIG_01";
}
