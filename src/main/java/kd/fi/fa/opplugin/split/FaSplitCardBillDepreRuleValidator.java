/*
 * Requires a depreciation rule on every after-split row that has depreciation switched on. Each
 * missing rule is reported with its before-split and after-split row numbers.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 拆分单选择计提折旧后，拆分后分录新增时折旧规则必录
 */
public class FaSplitCardBillDepreRuleValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObjectCollection befSplitEntries = splitBill.getDynamicObjectCollection("assetsplitentry");
            // Both counters are increased before any check, so they are 1-based and count skipped
            // rows too; the second after-split row under the first before-split row is reported as
            // 1 and 2.
            int befIndex = 0;
            for (DynamicObject befSplit : befSplitEntries) {
                befIndex++;
                DynamicObjectCollection aftSplitEntries = befSplit.getDynamicObjectCollection("subassetsplitentry");
                int aftIndex = 0;
                for (DynamicObject aftSplit : aftSplitEntries) {
                    aftIndex++;
                    if (!aftSplit.getBoolean("aft_isdepre")) {
                        // 未选择计提折旧的不校验
                        continue;
                    }
                    if (aftSplit.get("aft_adddeprerule") != null) {
                        // 已录入折旧规则
                        continue;
                    }
                    // Each missing rule adds its own error, so one bill can collect several
                    // messages.
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("拆分前分录第%1$s行-拆分后分录第%2$s行：计提折旧开关打开时，新增时折旧规则必填。",
                            "FaSplitCardBillDepreRuleValidator_0", "fi-fa-opplugin", new Object[]{}), befIndex, aftIndex));
                }
            }
        }
    }
}
