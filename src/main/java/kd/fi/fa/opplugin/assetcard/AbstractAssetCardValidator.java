/*
 * Checks the asset card side of an asset card operation: every financial card in finentry must
 * belong to the asset card (its realcard) and to the asset card's organization, and a
 * depreciation use may appear on only one financial card of the asset card.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.HashSet;
import java.util.Set;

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
            Set<Long> depreUseIds = new HashSet<>(4);
            for (DynamicObject entry : assetCard.getDynamicObjectCollection("finentry")) {
                DynamicObject finCard = entry.getDynamicObject("fincard");
                if (finCard == null) {
                    continue;
                }
                String number = finCard.getString("number");
                if (finCard.getLong(Fa.id("realcard")) != assetCardId || finCard.getLong(Fa.id("org")) != orgId) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("财务卡片“%s”不属于该资产卡片或其核算组织。",
                            "AbstractAssetCardValidator_0", "fi-fa-opplugin"), number));
                } else if (!depreUseIds.add(finCard.getLong(Fa.id("depreuse")))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("财务卡片“%s”的折旧用途在该资产卡片上重复。",
                            "AbstractAssetCardValidator_1", "fi-fa-opplugin"), number));
                }
            }
        }
    }
}
