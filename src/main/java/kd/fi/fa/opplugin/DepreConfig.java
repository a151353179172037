/*
 * A mutable holder of four Long ids. toString joins them with underscores, so org 1, use 2, begin
 * 3 and end 4 give "1_2_3_4", and an unset id shows as "null". It has no equals or hashCode, so
 * grouping must go through the string. The end period has no getter and can be read only through
 * toString.
 */
package kd.fi.fa.opplugin;

/**
 * 折旧汇总配置：组织、折旧用途和生效的起止期间，toString 作为分组键
 */
public class DepreConfig {
    private Long orgid;
    private Long depreuseid;
    private Long beginperiodid;
    private Long endperiodid;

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

    public Long getBeginperiodid() {
        return beginperiodid;
    }

    public void setBeginperiodid(Long beginperiodid) {
        this.beginperiodid = beginperiodid;
    }

    public void setEndperiodid(Long endperiodid) {
        this.endperiodid = endperiodid;
    }

    @Override
    public String toString() {
        return orgid + "_" + depreuseid + "_" + beginperiodid + "_" + endperiodid;
    }
}
