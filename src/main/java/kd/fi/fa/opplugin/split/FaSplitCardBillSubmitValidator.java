/*
 * Checks a split bill's rows before submit. Under each before-split row, the after-split rows must
 * keep the source card once (no row keeps it when biz type B splits the card wholly into new ones)
 * and create exactly the new cards the bill's split quantity gives (split quantity, less the kept
 * source card), and their original values, accumulated depreciation and impairment must add up to
 * the before-split values. Skipped for tax-depreciation business.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

public class FaSplitCardBillSubmitValidator extends AbstractValidator {

    /** 拆分前字段 -> 拆分后字段 */
    private static final String[][] SUM_FIELDS = {{"bef_originalval", "aft_originalval"}, {"bef_accumdepre", "aft_accumdepre"},
            {"bef_decval", "aft_decval"}};

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            boolean allNew = "B".equals(splitBill.getString("biztype"));
            int newCardQty = allNew ? splitBill.getInt("splitqty") : splitBill.getInt("splitqty") - 1;
            int befIndex = 0;
            for (DynamicObject befSplit : splitBill.getDynamicObjectCollection("assetsplitentry")) {
                befIndex++;
                int sourceRows = 0;
                int newRows = 0;
                BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                for (DynamicObject aftSplit : befSplit.getDynamicObjectCollection("subassetsplitentry")) {
                    if (aftSplit.getBoolean("issourcecard")) {
                        sourceRows++;
                    } else {
                        newRows++;
                    }
                    for (int i = 0; i < SUM_FIELDS.length; i++) {
                        BigDecimal value = aftSplit.getBigDecimal(SUM_FIELDS[i][1]);
                        sums[i] = sums[i].add(value == null ? BigDecimal.ZERO : value);
                    }
                }
                if (sourceRows != (allNew ? 0 : 1) || newRows != newCardQty) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分前分录第%1$s行：拆分后应沿用原卡片%2$s行、新增卡片%3$s行。",
                            "FaSplitCardBillSubmitValidator_0", "fi-fa-opplugin", new Object[0]), befIndex, allNew ? 0 : 1, newCardQty));
                }
                for (int i = 0; i < SUM_FIELDS.length; i++) {
                    BigDecimal befValue = befSplit.getBigDecimal(SUM_FIELDS[i][0]) == null ? BigDecimal.ZERO : befSplit.getBigDecimal(SUM_FIELDS[i][0]);
                    if (befValue.compareTo(sums[i]) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分前分录第%1$s行：拆分后%2$s之和%3$s不等于拆分前的%4$s。",
                                "FaSplitCardBillSubmitValidator_1", "fi-fa-opplugin", new Object[0]), befIndex, SUM_FIELDS[i][1],
                                sums[i].stripTrailingZeros().toPlainString(), befValue.stripTrailingZeros().toPlainString()));
                    }
                }
            }
        }
    }
}
