/*
 * Blocks saving a change bill whose change-type entries include the assetunit item of the
 * fa_card_real topic. Each bill is checked on its own and gets at most one error.
 */
package kd.fi.fa.opplugin.changebill.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
    * @description 变更单变更点禁选“资产组织”
    */
public class FaChangeTypeSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection changetypeentrys = bill.getDynamicObjectCollection("changetypeentry");
            for (DynamicObject changetypeentry : changetypeentrys) {
                DynamicObject changeitem = changetypeentry.getDynamicObject("changeitem");
                String topic = changeitem.getString("topic");
                String number = changeitem.getString("number");
                if ("fa_card_real".equals(topic) && "assetunit".equals(number)) {
                    String msg = ResManager.loadKDString("资产组织暂时不支持与其他字段一起变更。", "FaChangeBillAftAssetUnitValidator_3", "fi-fa-opplugin", new Object[0]);
                    addErrorMessage(entity, msg);
                    // Stops at the first match, so duplicate asset-unit items still raise only one
                    // message per bill.
                    break;
                }
            }
        }
    }
}
