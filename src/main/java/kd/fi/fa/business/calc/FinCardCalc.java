/*
 * Derived amounts of a financial card (fa_card_fin):
 * net worth (networth) = original value - accumulated depreciation;
 * net amount (netamount) = net worth - impairment (decval);
 * estimated residual value (preresidualval) = original value x residual rate (a percentage, as
 * the asset policy stores it), rounded half-up to the base currency's amount precision.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;

public class FinCardCalc {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 账面净值 = 原值 - 累计折旧
     */
    public static void setNetWorth(IObjWrapper card) {
        card.set("networth", card.getBigDecimal("originalval").subtract(card.getBigDecimal("accumdepre")));
    }

    /**
     * 账面净额 = 原值 - 累计折旧 - 减值准备
     */
    public static void setNetAmount(IObjWrapper card) {
        card.set("netamount", card.getBigDecimal("originalval").subtract(card.getBigDecimal("accumdepre"))
                .subtract(card.getBigDecimal("decval")));
    }

    /**
     * 预计净残值 = 原值 * 净残值率(%)，按本位币金额精度四舍五入
     */
    public static BigDecimal calcPreResidualVal(BigDecimal originalVal, BigDecimal netResidualValRate, DynamicObject currency) {
        if (originalVal == null || netResidualValRate == null) {
            return BigDecimal.ZERO;
        }
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        return originalVal.multiply(netResidualValRate).divide(HUNDRED, scale, RoundingMode.HALF_UP);
    }

    /**
     * 资产类别id -> 净残值率(%)，取卡片账簿的折旧体系中与资产类别匹配的政策；
     * 卡片未录资产类别时取实物卡片的资产类别
     */
    public static Map<Long, BigDecimal> getNetResidualValRate(DynamicObject[] finCards) {
        Map<Long, BigDecimal> rateMap = new HashMap<>(finCards.length);
        Map<Long, Map<String, AssetPolicyEntryModel>> bookPolicyMap = new HashMap<>(2);
        for (DynamicObject finCard : finCards) {
            DynamicObject assetCat = finCard.getDynamicObject("assetcat");
            DynamicObject realCard = finCard.getDynamicObject("realcard");
            if (assetCat == null && realCard != null) {
                assetCat = realCard.getDynamicObject("assetcat");
            }
            if (assetCat == null || rateMap.containsKey(assetCat.getLong("id"))) {
                continue;
            }
            Map<String, AssetPolicyEntryModel> policyMap = bookPolicyMap.computeIfAbsent(finCard.getLong("assetbook_id"),
                    AssetPolicyHelper::loadPolicyAllEntryModelByBook);
            AssetPolicyEntryModel policy = AssetPolicyHelper.matchEntryModelByLongNumber(assetCat.getString("longnumber"), policyMap);
            if (policy != null && policy.getResidualValueRate() != null) {
                rateMap.put(assetCat.getLong("id"), policy.getResidualValueRate());
            }
        }
        return rateMap;
    }
}
