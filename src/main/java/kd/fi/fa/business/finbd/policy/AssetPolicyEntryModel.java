/*
 * One row of a depreciation system's asset policy (assetpolicy_entry): the values a financial card
 * of that asset category takes by default. The residual value rate is a percentage (5 means 5%).
 */
package kd.fi.fa.business.finbd.policy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class AssetPolicyEntryModel {

    private final DynamicObject entry;

    public AssetPolicyEntryModel(DynamicObject entry) {
        this.entry = entry;
    }

    public BigDecimal getResidualValueRate() {
        return entry.getBigDecimal("netresidualvalrate");
    }

    public Boolean getNoDepre() {
        return entry.getBoolean("nodepre");
    }

    public DynamicObject getDepreMethod() {
        return entry.getDynamicObject("depremethod");
    }

    public Long getDepreMethodId() {
        return idOf(getDepreMethod());
    }

    public BigDecimal getPreUsingAmount() {
        return entry.getBigDecimal("expectuse");
    }

    public DynamicObject getWorkloadUnit() {
        return entry.getDynamicObject("workloadunit");
    }

    public Long getWorkloadUnitId() {
        return idOf(getWorkloadUnit());
    }

    public DynamicObject getAddDepreRule() {
        return entry.getDynamicObject("adddeprerule");
    }

    public long getAddDepreRuleId() {
        return idOf(getAddDepreRule());
    }

    public long getClearDepreRuleId() {
        return idOf(entry.getDynamicObject("cleardeprerule"));
    }

    private static long idOf(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }
}
