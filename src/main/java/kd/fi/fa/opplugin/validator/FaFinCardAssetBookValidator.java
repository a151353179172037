/*
 * Checks the asset book of each financial card on save: the card must have one, and it must be the
 * book of the card's org and depreciation use, so the card is kept and depreciated in the book it
 * belongs to.
 */
package kd.fi.fa.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片资产账簿校验
 */
public class FaFinCardAssetBookValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finCard = dataEntity.getDataEntity();
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            if (assetBook == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("卡片数据异常，未关联资产账簿。", "FaFinCardAssetBookValidator_0", "fi-fa-opplugin"));
                continue;
            }
            if (assetBook.getLong(Fa.id("org")) != finCard.getLong(Fa.id("org"))
                    || assetBook.getLong(Fa.id("depreuse")) != finCard.getLong(Fa.id("depreuse"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产账簿“%s”不是卡片核算组织、折旧用途的账簿。", "FaFinCardAssetBookValidator_1", "fi-fa-opplugin"),
                        assetBook.getString("number")));
            }
        }
    }
}
