/*
 * Content checks of clear bills on submit: everything the save checks ask, and what a saved draft
 * may still lack: the clear date, and on each row a clear quantity above zero and not above the
 * asset quantity.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

/**
 * 提交单据校验类
 */
public class FaClearBillSubmitValidator extends FaClearBillSaveValidator {

    @Override
    public void validate() {
        super.validate();
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        String qtyTemplate = ResManager.loadKDString("第%1$s行，清理数量须大于0且不大于资产数量。",
                "FaClearBillSubmitValidator_1", "fi-fa-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDate("cleardate") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("清理日期不能为空。", "FaClearBillSubmitValidator_0",
                        "fi-fa-opplugin", new Object[0]));
            }
            int rowIndex = 0;
            for (DynamicObject row : bill.getDynamicObjectCollection("detail_entry")) {
                rowIndex++;
                BigDecimal clearQty = row.getBigDecimal("clearqty");
                BigDecimal assetQty = row.getBigDecimal("assetqty");
                if (clearQty == null || clearQty.signum() <= 0 || (assetQty != null && clearQty.compareTo(assetQty) > 0)) {
                    addErrorMessage(dataEntity, String.format(qtyTemplate, rowIndex));
                }
            }
        }
    }
}
