/*
 * Carries the backup pair that LeaseContractBackupUtils.restore uses: the pre-change backup is
 * copied onto its original, and the post-change backup is deleted.
 */
package kd.fi.fa.business.lease.backup;

/**
 * 反审核时要恢复的一对备份合同：变更前备份与变更后备份
 */
public class RestoreLeaseContractInfo {
    /**
     * Both ids stay 0 until they are set.
     */
    private long beforeBackupedContrId;
    private long afterBackupedContrId;

    public long getBeforeBackupedContrId() {
        return beforeBackupedContrId;
    }

    public void setBeforeBackupedContrId(long beforeBackupedContrId) {
        this.beforeBackupedContrId = beforeBackupedContrId;
    }

    public long getAfterBackupedContrId() {
        return afterBackupedContrId;
    }

    public void setAfterBackupedContrId(long afterBackupedContrId) {
        this.afterBackupedContrId = afterBackupedContrId;
    }
}
