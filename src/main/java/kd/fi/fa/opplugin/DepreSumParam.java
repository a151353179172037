/*
 * A mutable key of org, depreciation use and period. equals and hashCode both use all three fields
 * through Objects, so null fields are allowed and the two methods stay consistent, which lets
 * instances dedupe in hash sets and maps. Changing a field after the object is placed in such a
 * set changes its hash, and lookups then miss it. Because equals uses instanceof, a subclass
 * instance can equal a base instance.
 */
package kd.fi.fa.opplugin;

import java.util.Objects;

/**
 * 折旧汇总更新参数：组织、折旧用途、期间；三者相同即为同一组
 */
public class DepreSumParam {
    private Long orgid;
    private Long depreuseid;
    private Long periodid;

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public Long getDepreuseid() {
        return depreuseid;
    }

    public void setDepreuseid(Long depreuseid) {
        this.depreuseid = depreuseid;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DepreSumParam)) {
            return false;
        }
        DepreSumParam other = (DepreSumParam) obj;
        return Objects.equals(orgid, other.orgid) && Objects.equals(depreuseid, other.depreuseid)
                && Objects.equals(periodid, other.periodid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgid, depreuseid, periodid);
    }
}
