/*
 * Before a depreciation summary is saved, the total depreciation for each org, period and use (the
 * values being saved, plus the stored totals of the combination's other bills) is compared with the
 * summed monthdepre of financial cards in that business period whose end period is later. Each
 * distinct combination is queried once, and a mismatch flags every entity in its group.
 */
package kd.fi.fa.opplugin.depresum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.annotation.AiGenerated;

/**
 * 折旧汇总保存时：本期总折旧额与财务卡片本期折旧额汇总校验器。
 * <p>
 * 当控制参数 ignore_depre_check_amount 开启时跳过校验。
 * 按组织+期间+折旧用途分组，一次性统计各组合的折旧数据。
 */
@AiGenerated(tool = "Kiro", generateTime = "2026-03-31")
public class DepreSumAmountValidator extends AbstractValidator {

    @AiGenerated(tool = "Kiro", generateTime = "2026-03-31")
    @Override
    public void validate() {
        // The parameter is read with null for the first two arguments, so a single value turns the
        // check on or off for every entity.
        boolean ignoreCheck = FaBillParamUtils.getBooleanValue(null, null,
                "fa_depre_sum", "ignore_depre_check_amount");
        if (ignoreCheck) {
            return;
        }

        // 按 org_period_depreuse 组合键分组，一次性统计折旧数据
        Map<String, List<ExtendedDataEntity>> groupMap = new HashMap<>(8);
        // Keeps the raw ids for each key, so they never have to be parsed back from the string.
        Map<String, long[]> groupKeyMap = new HashMap<>(8);
        for (ExtendedDataEntity entity : this.getDataEntities()) {
            DynamicObject bill = entity.getDataEntity();
            long orgId = bill.getLong("org.id");
            long periodId = bill.getLong("period.id");
            long depreUseId = bill.getLong("depreuse.id");
            String groupKey = orgId + "_" + periodId + "_" + depreUseId;

            // For example, three bills for org 1, period 7 and use 2 share the key "1_7_2". They
            // form one list and cause one pair of queries.
            groupMap.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(entity);
            groupKeyMap.putIfAbsent(groupKey, new long[]{orgId, periodId, depreUseId});
        }

        for (Map.Entry<String, List<ExtendedDataEntity>> entry : groupMap.entrySet()) {
            List<ExtendedDataEntity> entities = entry.getValue();
            long[] keys = groupKeyMap.get(entry.getKey());
            long orgId = keys[0];
            long periodId = keys[1];
            long depreUseId = keys[2];
            // The bills being validated count with the values being saved; other bills of the
            // combination and the cards count with their stored rows.
            BigDecimal groupTotal = calcDepreSumTotal(orgId, depreUseId, periodId, entities);
            BigDecimal finCardDepreTotal = calcFinCardDepreTotal(orgId, depreUseId, periodId);
            // compareTo ignores scale, so 10.0 and 10.00 count as equal, whereas equals would not.
            if (groupTotal.compareTo(finCardDepreTotal) != 0) {
                // The two totals are inserted into the message in their plain BigDecimal string
                // form.
                String msg = String.format(
                        ResManager.loadKDString("本期总折旧额%1$s与财务卡片本期折旧额汇总%2$s不一致。",
                                "DepreSumAmountValidator_0", "fi-fa-opplugin"),
                        groupTotal, finCardDepreTotal);
                for (ExtendedDataEntity e : entities) {
                    this.addErrorMessage(e, msg);
                }
            }
        }
    }

    /**
     * 统计 fa_depre_sum 对应组合的 totaldepreamount 汇总值（本次校验的单据取其待保存的值）。
     */
    @AiGenerated(tool = "Kiro", generateTime = "2026-03-31")
    BigDecimal calcDepreSumTotal(long orgId, long depreUseId, long periodId, List<ExtendedDataEntity> entities) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId);
        QFilter periodFilter = new QFilter("period", "=", periodId);

        // The total starts at zero and null amounts are skipped. A combination with no rows
        // therefore totals zero and matches a card total that is also zero.
        BigDecimal total = BigDecimal.ZERO;
        List<Object> billIds = new ArrayList<>(entities.size());
        for (ExtendedDataEntity entity : entities) {
            if (entity.getDataEntity().getPkValue() != null) {
                billIds.add(entity.getDataEntity().getPkValue());
            }
            BigDecimal amount = entity.getDataEntity().getBigDecimal("totaldepreamount");
            if (amount != null) {
                total = total.add(amount);
            }
        }
        // Try-with-resources closes the DataSet even when reading fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "DepreSumAmountValidator_calcDepreSum",
                "fa_depre_sum",
                "totaldepreamount as amount",
                new QFilter[]{orgFilter, depreUseFilter, periodFilter, new QFilter("id", "not in", billIds)}, null)) {
            while (ds.hasNext()) {
                BigDecimal amount = ds.next().getBigDecimal("amount");
                if (amount != null) {
                    total = total.add(amount);
                }
            }
        }
        return total;
    }

    /**
     * 统计 fa_card_fin 对应组合的 monthdepre 汇总值。
     */
    @AiGenerated(tool = "Kiro", generateTime = "2026-03-31")
    BigDecimal calcFinCardDepreTotal(long orgId, long depreUseId, long periodId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId);
        QFilter bizPeriodFilter = new QFilter("bizperiod", "=", periodId);
        // Only cards whose end period id is greater than the period are counted. For period 7, a
        // card ending at 8 is included and one ending at 7 is not.
        QFilter endPeriodFilter = new QFilter("endperiod", ">", periodId);

        BigDecimal total = BigDecimal.ZERO;
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "DepreSumAmountValidator_calcFinCard",
                "fa_card_fin",
                "monthdepre as amount",
                new QFilter[]{orgFilter, depreUseFilter, bizPeriodFilter, endPeriodFilter}, null)) {
            while (ds.hasNext()) {
                BigDecimal amount = ds.next().getBigDecimal("amount");
                if (amount != null) {
                    total = total.add(amount);
                }
            }
        }
        return total;
    }
}
