/*
 * The submit side of LeasePushSaveFinCardValidator: a financial card of a real card not generated
 * by a lease contract may carry a day-based depreciation method only when the parameter
 * NO_LEASE_CARD_WITH_DAY_DEPRE is on.
 */
package kd.fi.fa.opplugin;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaBillParamUtils;

/**
 * 租赁下推财务卡片提交校验
 */
public class LeasePushSubmitFinCardValidator extends AbstractValidator {

    @Override
    public void validate() {
        boolean noLeaseCardWithDayDepre = FaBillParamUtils.getBooleanValue(null, null, null, "NO_LEASE_CARD_WITH_DAY_DEPRE");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String errMsg = LeasePushSaveFinCardValidator.checkDayDepre(dataEntity.getDataEntity(), noLeaseCardWithDayDepre);
            if (errMsg != null) {
                addErrorMessage(dataEntity, errMsg);
            }
        }
    }
}
