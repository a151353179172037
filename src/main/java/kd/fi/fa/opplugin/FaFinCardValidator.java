/*
 * Submit check of financial cards: runs FinCardValidator's submit rules (the save rules, then the
 * original value, accumulated depreciation and depreciation method) over the batch and puts each
 * message on its card. Cards of tax-depreciation books are not checked here.
 */
package kd.fi.fa.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.validator.FinCardValidator;

/**
 * 财务卡片提交校验
 */
public class FaFinCardValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Fin(dataEntities)) {
            return;
        }
        List<DynamicObject> finCards = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Map<Integer, List<String>> errInfo = FinCardValidator.getInstanceForSeparateCard(finCards).validateFinCardForSubmit();
        for (int i = 0; i < dataEntities.length; i++) {
            List<String> errMsg = errInfo.get(i);
            if (errMsg != null) {
                ExtendedDataEntity dataEntity = dataEntities[i];
                errMsg.forEach(v -> addErrorMessage(dataEntity, v));
            }
        }
    }
}
