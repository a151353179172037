package kd.fi.fa.business.pclock;

/**
 * Numbers of the process-control lock configurations the operations register.
 */
public class PcLockConfigBillNoConstants {
    /** 租赁变更单：锁定变更的租赁合同 */
    public static final String FA_LEASE_CHANGE_DEFAULT_CONFIG = "FA_LEASE_CHANGE_DEFAULT_CONFIG";
}
