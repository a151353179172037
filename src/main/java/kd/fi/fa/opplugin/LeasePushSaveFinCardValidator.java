/*
 * Day-based depreciation methods (DepreMethod.DAYDEPRE_SET) belong to the cards the lease contracts
 * push. A financial card of any other real card may use one only when the parameter
 * NO_LEASE_CARD_WITH_DAY_DEPRE (non-lease assets use day-based depreciation) is on; checked on
 * save.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.utils.FaBillParamUtils;

/**
 * 租赁下推财务卡片保存校验：非租赁卡片的按日折旧
 */
public class LeasePushSaveFinCardValidator extends AbstractValidator {

    @Override
    public void validate() {
        boolean noLeaseCardWithDayDepre = FaBillParamUtils.getBooleanValue(null, null, null, "NO_LEASE_CARD_WITH_DAY_DEPRE");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String errMsg = checkDayDepre(dataEntity.getDataEntity(), noLeaseCardWithDayDepre);
            if (errMsg != null) {
                addErrorMessage(dataEntity, errMsg);
            }
        }
    }

    /**
     * 非租赁卡片使用按日折旧方法时，须开启“非租赁资产使用按日折旧方法”参数；不符时返回提示
     */
    static String checkDayDepre(DynamicObject finCard, boolean noLeaseCardWithDayDepre) {
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        if (noLeaseCardWithDayDepre || depreMethod == null || !DepreMethod.DAYDEPRE_SET.contains(depreMethod.getString("type"))
                || LeasePushCardValidator.isLeaseCard(finCard)) {
            return null;
        }
        return String.format(ResManager.loadKDString("卡片“%s”不是租赁资产，请先开启“非租赁资产使用按日折旧方法”参数，才能使用按日折旧。",
                "LeasePushSaveFinCardValidator_0", "fi-fa-opplugin"), finCard.getString("number"));
    }
}
