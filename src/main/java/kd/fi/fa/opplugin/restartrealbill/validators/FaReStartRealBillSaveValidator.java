/*
 * Checks a restart bill before save: the restart date must fall in the current period of the
 * org's asset books, and every row must name the clearing detail it restarts, dated no later than
 * the restart date. Skipped for tax-depreciation business.
 */
package kd.fi.fa.opplugin.restartrealbill.validators;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.utils.FaOpUtils;

public class FaReStartRealBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String bookNames = FaOpUtils.checkAssetBookDate(bill, "org", "restartdate");
            if (!bookNames.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("重启日期不在账簿当前期间：%s。",
                        "FaReStartRealBillSaveValidator_0", "fi-fa-opplugin", new Object[0]), bookNames));
                continue;
            }
            Date restartDate = bill.getDate("restartdate");
            int index = 0;
            for (DynamicObject row : bill.getDynamicObjectCollection("restartentity")) {
                index++;
                DynamicObject clearDetail = row.getDynamicObject("clearbilldetailid");
                if (clearDetail == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：清理明细不能为空。",
                            "FaReStartRealBillSaveValidator_1", "fi-fa-opplugin", new Object[0]), index));
                } else if (clearDetail.getDate("bizdate") != null && restartDate.before(clearDetail.getDate("bizdate"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：重启日期早于清理日期。",
                            "FaReStartRealBillSaveValidator_2", "fi-fa-opplugin", new Object[0]), index));
                }
            }
        }
    }
}
