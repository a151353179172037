/*
 * Checks the asset card side of an asset card operation: every financial card in finentry must
 * belong to the asset card (its realcard) and to the asset card's organization.
 */
package kd.fi.fa.opplugin.assetcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.common.util.Fa;

public class AbstractAssetCardValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject assetCard = dataEntity.getDataEntity();
            long assetCardId = assetCard.getLong("id");
            long orgId = assetCard.getLong(Fa.id("org"));
            for (DynamicObject entry : assetCard.getDynamicObjectCollection("finentry")) {
                DynamicObject finCard = entry.getDynamicObject("fincard");
                if (finCard == null) {
                    continue;
                }
                if (finCard.getLong(Fa.id("realcard")) != assetCardId || finCard.getLong(Fa.id("org")) != orgId) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("财务卡片“%s”不属于该资产卡片或其核算组织。",
                            "AbstractAssetCardValidator_0", "fi-fa-opplugin"), finCard.getString("number")));
                }
            }
        }
    }
}
