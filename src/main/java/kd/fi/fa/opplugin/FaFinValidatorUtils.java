/*
 * Checks shared by the financial card validators. checkFinAmountPrecision lists the amounts of a
 * financial card that carry more decimals than the amount precision of the card's base currency
 * (two when the card has none), so they cannot be stored as entered.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

public class FaFinValidatorUtils {

    /** 金额字段及名称 */
    private static final Map<String, String> AMOUNT_FIELDS = new LinkedHashMap<>(8);

    static {
        AMOUNT_FIELDS.put("originalval", "原值");
        AMOUNT_FIELDS.put("accumdepre", "累计折旧");
        AMOUNT_FIELDS.put("decval", "减值准备");
        AMOUNT_FIELDS.put("preresidualval", "预计净残值");
        AMOUNT_FIELDS.put("addupyeardepre", "本年累计折旧");
    }

    /**
     * 财务卡片金额超出本位币金额精度时返回提示，否则返回空串
     */
    public static String checkFinAmountPrecision(ExtendedDataEntity dataEntity) {
        DynamicObject finCard = dataEntity.getDataEntity();
        DynamicObject currency = finCard.getDynamicObject("basecurrency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        List<String> names = new ArrayList<>(AMOUNT_FIELDS.size());
        for (Map.Entry<String, String> field : AMOUNT_FIELDS.entrySet()) {
            BigDecimal value = finCard.getBigDecimal(field.getKey());
            if (value != null && value.stripTrailingZeros().scale() > precision) {
                names.add(field.getValue());
            }
        }
        if (names.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("“%1$s”超出本位币金额精度（%2$s位小数）。", "FaFinValidatorUtils_0", "fi-fa-opplugin"),
                String.join("、", names), precision);
    }
}
