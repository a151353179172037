/*
 * The values of a card as it stood when it was cleared (one clearing entry): original value,
 * accumulated depreciation, impairment, residual value and depreciated amount, with the clearing
 * depreciation rule that applied to it. A restart recalculates depreciation from these values.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;

/**
 * Holder filled only through setters; each amount starts as null, and the restart depreciation in
 * DailyDepreImpl treats a null amount as zero.
 */
public class ClearValue {
    /**
     * Key of the clearing bill entry these values came from; it is read back only through
     * toString.
     */
    private long clearBillEntryPk;
    /**
     * Real card master id; the restart map passes ClearValue keyed by this same id.
     */
    private long realCardMasterId;
    /**
     * Original value at clearing; the restart subtracts the next three amounts from it to get what
     * is left to depreciate, e.g. 1000 - 400 - 100 - 50 = 450.
     */
    private BigDecimal clearAssetvalue;
    private BigDecimal clearAddupdepre;
    private BigDecimal clearDecval;
    private BigDecimal clearPreresidualval;
    /**
     * Has no getter; only toString shows it.
     */
    private BigDecimal clearDepredAmount;
    /**
     * Id of the clearing depreciation rule, 0 when there is none; with 0 the restart counts the
     * clearing period itself among the periods to depreciate.
     */
    private long clearDepreRuleId;

    public void setClearBillEntryPk(long clearBillEntryPk) {
        this.clearBillEntryPk = clearBillEntryPk;
    }

    public void setRealCardMasterId(long realCardMasterId) {
        this.realCardMasterId = realCardMasterId;
    }

    public BigDecimal getClearAssetvalue() {
        return clearAssetvalue;
    }

    public void setClearAssetvalue(BigDecimal clearAssetvalue) {
        this.clearAssetvalue = clearAssetvalue;
    }

    public BigDecimal getClearAddupdepre() {
        return clearAddupdepre;
    }

    public void setClearAddupdepre(BigDecimal clearAddupdepre) {
        this.clearAddupdepre = clearAddupdepre;
    }

    public BigDecimal getClearDecval() {
        return clearDecval;
    }

    public void setClearDecval(BigDecimal clearDecval) {
        this.clearDecval = clearDecval;
    }

    public BigDecimal getClearPreresidualval() {
        return clearPreresidualval;
    }

    public void setClearPreresidualval(BigDecimal clearPreresidualval) {
        this.clearPreresidualval = clearPreresidualval;
    }

    public void setClearDepredAmount(BigDecimal clearDepredAmount) {
        this.clearDepredAmount = clearDepredAmount;
    }

    public long getClearDepreRuleId() {
        return clearDepreRuleId;
    }

    public void setClearDepreRuleId(long clearDepreRuleId) {
        this.clearDepreRuleId = clearDepreRuleId;
    }

    @Override
    public String toString() {
        return "ClearValue{clearBillEntryPk=" + clearBillEntryPk + ", realCardMasterId=" + realCardMasterId + ", assetvalue=" + clearAssetvalue
                + ", addupdepre=" + clearAddupdepre + ", decval=" + clearDecval + ", preresidualval=" + clearPreresidualval
                + ", depredAmount=" + clearDepredAmount + ", clearDepreRuleId=" + clearDepreRuleId + "}";
    }
}
