/*
 * Compares each before-split row's snapshot of its financial card (bef_compfieldsv: a JSON object
 * of card field -> value, taken when the row was made) with the card as it is now; a card changed
 * since then makes the split stale. Decimals are compared by value, basedata by id, other values as
 * text; keys that are no field of the card and rows without a snapshot are not compared. Skipped
 * for tax-depreciation business.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

public class FaSplitCardBillSubmitCompFieldValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int index = 0;
            for (DynamicObject befSplit : dataEntity.getDataEntity().getDynamicObjectCollection("assetsplitentry")) {
                index++;
                String snapshot = befSplit.getString("bef_compfieldsv");
                DynamicObject finCard = befSplit.getDynamicObject("bef_fincard");
                if (StringUtils.isBlank(snapshot) || finCard == null) {
                    continue;
                }
                finCard = BusinessDataServiceHelper.loadSingle(finCard.getPkValue(), "fa_card_fin");
                List<String> changed = new ArrayList<>(2);
                for (Map.Entry<String, Object> kv : JSON.parseObject(snapshot).entrySet()) {
                    if (finCard.getDataEntityType().getProperty(kv.getKey()) != null && isChanged(finCard.get(kv.getKey()), kv.getValue())) {
                        changed.add(kv.getKey());
                    }
                }
                if (!changed.isEmpty()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分前分录第%1$s行，财务卡片“%2$s”数据已发生变化（%3$s），请重新制单。",
                            "FaSplitCardBillSubmitCompFieldValidator_0", "fi-fa-opplugin", new Object[0]), index, finCard.getString("number"),
                            String.join(",", changed)));
                }
            }
        }
    }

    private static boolean isChanged(Object current, Object saved) {
        if (current instanceof DynamicObject) {
            current = ((DynamicObject) current).getPkValue();
        }
        if (current instanceof BigDecimal || saved instanceof BigDecimal) {
            BigDecimal cur = current == null ? BigDecimal.ZERO : new BigDecimal(current.toString());
            BigDecimal old = saved == null ? BigDecimal.ZERO : new BigDecimal(saved.toString());
            return cur.compareTo(old) != 0;
        }
        return !String.valueOf(current == null ? "" : current).equals(String.valueOf(saved == null ? "" : saved));
    }
}
