/*
 * Helper of the clear bill generation. A real card is cleared in every depreciation use at once, so
 * its rows on one clear bill (one row per depreciation use) must clear the same quantity; the audit
 * step subtracts the quantity from the real card once, taken from any of those rows.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class ClearBillGeneratorHelper {

    /**
     * 同一实物卡片各折旧用途行的清理数量须一致
     *
     * @return 需调整的卡片提示；都一致时为空串
     */
    public static String getAdjustClearCard(DynamicObject clearBill) {
        Map<Object, BigDecimal> cardId2ClearQty = new LinkedHashMap<>(8);
        Set<String> numbers = new LinkedHashSet<>(4);
        for (DynamicObject row : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            if (realCard == null) {
                continue;
            }
            BigDecimal clearQty = row.getBigDecimal("clearqty") == null ? BigDecimal.ZERO : row.getBigDecimal("clearqty");
            BigDecimal first = cardId2ClearQty.putIfAbsent(realCard.getPkValue(), clearQty);
            if (first != null && first.compareTo(clearQty) != 0) {
                numbers.add(realCard.getString("number"));
            }
        }
        if (numbers.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("资产编码“%s”各折旧用途的清理数量不一致，请调整后再操作。",
                "ClearBillGeneratorHelper_0", "fi-fa-business"), String.join(",", numbers));
    }
}
