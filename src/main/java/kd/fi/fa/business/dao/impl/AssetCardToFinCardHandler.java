/*
 * Carries the values entered on an asset card to its financial cards before the checks run: a
 * financial card without real card or organization takes the asset card's, and each finentry
 * field "fin_<key>" is copied to the financial card's field <key>. When the operation brings its
 * financial cards in the option variable "assetCardFinInfo", those cards are already filled by the
 * caller and are left as they are.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.fa.common.util.Fa;

public class AssetCardToFinCardHandler {

    private static final String FIN_PREFIX = "fin_";

    private final OperateOption option;

    public AssetCardToFinCardHandler(OperateOption option) {
        this.option = option;
    }

    public void handle(DynamicObject[] assetCards) {
        if (option.containsVariable("assetCardFinInfo")) {
            return;
        }
        for (DynamicObject assetCard : assetCards) {
            for (DynamicObject entry : assetCard.getDynamicObjectCollection("finentry")) {
                DynamicObject finCard = entry.getDynamicObject("fincard");
                if (finCard == null) {
                    continue;
                }
                if (finCard.getLong(Fa.id("realcard")) == 0L) {
                    finCard.set(Fa.id("realcard"), assetCard.getLong("id"));
                }
                if (finCard.getLong(Fa.id("org")) == 0L) {
                    finCard.set("org", assetCard.getDynamicObject("org"));
                }
                for (IDataEntityProperty prop : entry.getDataEntityType().getProperties()) {
                    String key = prop.getName();
                    if (key.startsWith(FIN_PREFIX) && finCard.getDataEntityType().getProperty(key.substring(FIN_PREFIX.length())) != null) {
                        finCard.set(key.substring(FIN_PREFIX.length()), entry.get(key));
                    }
                }
            }
        }
    }
}
