/* Stand-in for the period-close check host: the organisation, period and application checked. */
package kd.bos.ext.fi.fcm;

public class CheckContext {
    private final Long orgId;
    private final Long periodId;
    private final String subBizAppId;

    public CheckContext(Long orgId, Long periodId, String subBizAppId) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.subBizAppId = subBizAppId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public String getSubBizAppId() {
        return subBizAppId;
    }
}
