/*
 * Compares each clear bill row's snapshot of its financial card (compfieldsv: a JSON object of card
 * field -> value, taken when the row was made) with the card as it is now. The clear values were
 * worked out from the snapshot, so a card changed since then (a change bill, depreciation, another
 * clear) makes the row stale. Decimals are compared by value, basedata by id, dates as yyyy-MM-dd,
 * other values as text; keys that are no field of the card and rows without a snapshot are not
 * compared.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.common.util.DateUtil;

/**
 * 提交时校验财务卡片比较字段是否变化
 */
public class FaClearBillSubmitCompFieldValidator extends AbstractValidator {

    @Override
    public void validate() {
        String template = getChangedTemplate();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int rowIndex = 0;
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry")) {
                rowIndex++;
                String snapshot = row.getString("compfieldsv");
                DynamicObject finCard = row.getDynamicObject("fincard");
                if (StringUtils.isBlank(snapshot) || finCard == null) {
                    continue;
                }
                List<String> changed = new ArrayList<>(2);
                for (Map.Entry<String, Object> kv : JSON.parseObject(snapshot).entrySet()) {
                    if (finCard.getDataEntityType().getProperty(kv.getKey()) != null && isChanged(finCard.get(kv.getKey()), kv.getValue())) {
                        changed.add(kv.getKey());
                    }
                }
                if (!changed.isEmpty()) {
                    addErrorMessage(dataEntity, String.format(template, rowIndex, finCard.getString("number"), String.join(",", changed)));
                }
            }
        }
    }

    protected String getChangedTemplate() {
        return ResManager.loadKDString("第%1$s行，财务卡片“%2$s”数据已发生变化（%3$s），请重新制单。",
                "FaClearBillSubmitCompFieldValidator_0", "fi-fa-opplugin", new Object[0]);
    }

    private static boolean isChanged(Object current, Object saved) {
        if (current instanceof DynamicObject) {
            current = ((DynamicObject) current).getPkValue();
        } else if (current instanceof Date) {
            current = DateUtil.getShortDate().format((Date) current);
        }
        if (current instanceof BigDecimal || saved instanceof BigDecimal) {
            BigDecimal cur = current == null ? BigDecimal.ZERO : new BigDecimal(current.toString());
            BigDecimal old = saved == null ? BigDecimal.ZERO : new BigDecimal(saved.toString());
            return cur.compareTo(old) != 0;
        }
        String cur = current == null ? "" : current.toString();
        String old = saved == null ? "" : saved.toString();
        return !cur.equals(old);
    }
}
