/*
 * The before-split values of a split bill are taken from its financial cards when the bill is made.
 * A card changed since then (by depreciation, a change bill or another business) makes the bill
 * stale: each before-split row whose original value, accumulated depreciation or impairment no
 * longer equals its card's is reported. Skipped for tax-depreciation business.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.Fa;

public class FaSplitBillDataChangeValidator extends AbstractValidator {

    /** 拆分前分录字段 -> 财务卡片字段 */
    private static final String[][] FIELDS = {{"bef_originalval", "originalval"}, {"bef_accumdepre", "accumdepre"}, {"bef_decval", "decval"}};

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        Set<Long> finCardIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject befSplit : dataEntity.getDataEntity().getDynamicObjectCollection("assetsplitentry")) {
                finCardIds.add(befSplit.getLong(Fa.id("bef_fincard")));
            }
        }
        Map<Long, DynamicObject> finCards = new HashMap<>(finCardIds.size());
        for (DynamicObject finCard : QueryServiceHelper.query("fa_card_fin", "id,number,originalval,accumdepre,decval",
                new QFilter("id", "in", finCardIds).toArray())) {
            finCards.put(finCard.getLong("id"), finCard);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int index = 0;
            for (DynamicObject befSplit : dataEntity.getDataEntity().getDynamicObjectCollection("assetsplitentry")) {
                index++;
                DynamicObject finCard = finCards.get(befSplit.getLong(Fa.id("bef_fincard")));
                if (finCard == null) {
                    continue;
                }
                for (String[] field : FIELDS) {
                    if (zeroIfNull(befSplit.getBigDecimal(field[0])).compareTo(zeroIfNull(finCard.getBigDecimal(field[1]))) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分前分录第%1$s行，财务卡片“%2$s”数据已发生变化，请重新选择卡片。",
                                "FaSplitBillDataChangeValidator_0", "fi-fa-opplugin", new Object[0]), index, finCard.getString("number")));
                        break;
                    }
                }
            }
        }
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
