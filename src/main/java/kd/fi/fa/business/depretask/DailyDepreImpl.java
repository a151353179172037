/*
 * Routine (per-period) depreciation. depreClearValue2Restartbill recalculates, for cards restarted
 * after a clearing, the depreciation of the periods they stood cleared: from the clearing period
 * (or the period after it, when a clearing depreciation rule already depreciated the clearing
 * period) through the given end period. It uses the straight-line method on what was left to
 * depreciate at the clearing (original value less accumulated depreciation, impairment and
 * residual value) over the periods of life left on the current financial card of the depreciation
 * use, never depreciating beyond that balance.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.ClearValue;

public class DailyDepreImpl {

    /**
     * @param beginPeriodId 清理日期所在期间
     * @param endPeriodId   重启日期所在期间的上一期间
     * @return 实物卡片主id -> {addedAccumDepre：补提后的累计折旧，reStartAddedDepredAmount：补提的折旧额}
     */
    public Map<Long, Map<String, BigDecimal>> depreClearValue2Restartbill(long orgId, long depreUseId, Long beginPeriodId, Long endPeriodId,
            Map<Long, ClearValue> realMasterId2ClrValueMap) {
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>(realMasterId2ClrValueMap.size());
        DynamicObject beginPeriod = beginPeriodId == null ? null : BusinessDataServiceHelper.loadSingle(beginPeriodId, "bd_period");
        DynamicObject endPeriod = endPeriodId == null ? null : BusinessDataServiceHelper.loadSingle(endPeriodId, "bd_period");
        for (Map.Entry<Long, ClearValue> entry : realMasterId2ClrValueMap.entrySet()) {
            ClearValue clearValue = entry.getValue();
            DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", "preusingperiod,depredperiod,currency.amtprecision precision",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("realcardmasterid", "=", entry.getKey()),
                            new QFilter("depreuse", "=", depreUseId), new QFilter("endperiod", "=", 99999999999L)});
            if (finCard == null) {
                continue;
            }
            BigDecimal accumDepre = zeroIfNull(clearValue.getClearAddupdepre());
            BigDecimal balance = zeroIfNull(clearValue.getClearAssetvalue()).subtract(accumDepre)
                    .subtract(zeroIfNull(clearValue.getClearDecval())).subtract(zeroIfNull(clearValue.getClearPreresidualval()));
            int leftPeriods = finCard.getInt("preusingperiod") - finCard.getInt("depredperiod");
            int periods = countPeriods(beginPeriod, endPeriod, clearValue.getClearDepreRuleId() == 0L);
            BigDecimal added = BigDecimal.ZERO;
            if (periods > 0 && leftPeriods > 0 && balance.signum() > 0) {
                int precision = finCard.getInt("precision") == 0 ? 2 : finCard.getInt("precision");
                BigDecimal perPeriod = balance.divide(BigDecimal.valueOf(leftPeriods), precision, RoundingMode.HALF_UP);
                added = periods >= leftPeriods ? balance : perPeriod.multiply(BigDecimal.valueOf(periods)).min(balance);
            }
            Map<String, BigDecimal> amounts = new HashMap<>(2);
            amounts.put("addedAccumDepre", accumDepre.add(added));
            amounts.put("reStartAddedDepredAmount", added);
            result.put(entry.getKey(), amounts);
        }
        return result;
    }

    /**
     * 开始期间（含或不含）到结束期间（含）之间的期间数
     */
    private static int countPeriods(DynamicObject beginPeriod, DynamicObject endPeriod, boolean includeBegin) {
        if (beginPeriod == null || endPeriod == null) {
            return 0;
        }
        return QueryServiceHelper.query("bd_period", "id", new QFilter[]{
                new QFilter("periodtype", "=", beginPeriod.getLong("periodtype.id")),
                new QFilter("begindate", includeBegin ? ">=" : ">", beginPeriod.getDate("begindate")),
                new QFilter("begindate", "<=", endPeriod.getDate("begindate"))}).size();
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
