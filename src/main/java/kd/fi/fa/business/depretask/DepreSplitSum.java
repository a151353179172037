/*
 * Splits each card's depreciation of a period by the audited depreciation split setup in force for
 * that card in that period, and writes the split rows and the period's total into the existing
 * depreciation summaries (fa_depre_sum). A setup is in force in period p when its begin period is
 * at or before p and its end period after p. A card with no setup in force keeps its whole
 * depreciation in one row. The last row of a card takes what the earlier rows leave, so the rows of
 * a card add up to its depreciation exactly.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DepreSplitSum {

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * 重建组织、折旧用途在起止期间（含）内已有折旧汇总的分摊明细和本期总折旧额
     *
     * @param onlyCards 为 true 时只重建 cardIds 这些卡片的明细，否则重建汇总的全部明细
     * @param cardIds   实物卡片（主数据）id
     */
    public void updateDepreSplit4SetUp(Long orgId, Long depreUseId, Long beginPeriodId, Long endPeriodId,
            boolean onlyCards, Set<Long> cardIds) {
        DynamicObject[] sums = BusinessDataServiceHelper.load("fa_depre_sum", "id,org,depreuse,period,totaldepreamount,detailentry",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                        new QFilter("period", ">=", beginPeriodId), new QFilter("period", "<=", endPeriodId)});
        for (DynamicObject sum : sums) {
            long periodId = sum.getLong("period.id");
            DynamicObjectCollection rows = sum.getDynamicObjectCollection("detailentry");
            List<QFilter> filters = new ArrayList<>(5);
            filters.add(new QFilter("org", "=", orgId));
            filters.add(new QFilter("depreuse", "=", depreUseId));
            filters.add(new QFilter("bizperiod", "=", periodId));
            filters.add(new QFilter("endperiod", ">", periodId));
            if (onlyCards) {
                rows.removeIf(row -> cardIds.contains(row.getLong("realcard.id")));
                filters.add(new QFilter("realcardmasterid", "in", cardIds));
            } else {
                rows.clear();
            }
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "realcardmasterid,monthdepre",
                    filters.toArray(new QFilter[0]));
            Set<Long> periodCardIds = new HashSet<>(finCards.size());
            finCards.forEach(finCard -> periodCardIds.add(finCard.getLong("realcardmasterid")));
            Map<Long, DynamicObject> setups = loadSetups(depreUseId, periodId, periodCardIds);
            for (DynamicObject finCard : finCards) {
                long cardId = finCard.getLong("realcardmasterid");
                addRows(rows, cardId, finCard.getBigDecimal("monthdepre"), setups.get(cardId));
            }
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
                total = total.add(rows.get(i).getBigDecimal("amount"));
            }
            sum.set("totaldepreamount", total);
        }
        SaveServiceHelper.save(sums);
    }

    /** 卡片在该期间生效的已审核分摊设置 */
    private Map<Long, DynamicObject> loadSetups(Long depreUseId, long periodId, Set<Long> cardIds) {
        DynamicObject[] setups = BusinessDataServiceHelper.load("fa_depresplitsetup", "id,realcard,assentry",
                new QFilter[]{new QFilter("depreuse", "=", depreUseId), new QFilter("status", "=", "C"),
                        new QFilter("realcard", "in", cardIds), new QFilter("beginperiod", "<=", periodId),
                        new QFilter("endperiod", ">", periodId)});
        Map<Long, DynamicObject> map = new HashMap<>(setups.length);
        for (DynamicObject setup : setups) {
            map.put(setup.getLong("realcard.id"), setup);
        }
        return map;
    }

    private void addRows(DynamicObjectCollection rows, long cardId, BigDecimal depre, DynamicObject setup) {
        if (setup == null || setup.getDynamicObjectCollection("assentry").isEmpty()) {
            DynamicObject row = rows.addNew();
            row.set("realcard", cardId);
            row.set("percent", HUNDRED);
            row.set("amount", depre);
            return;
        }
        DynamicObjectCollection assEntries = setup.getDynamicObjectCollection("assentry");
        BigDecimal left = depre;
        for (int i = 0; i < assEntries.size(); i++) {
            DynamicObject assEntry = assEntries.get(i);
            BigDecimal amount = i == assEntries.size() - 1 ? left
                    : depre.multiply(assEntry.getBigDecimal("percent")).divide(HUNDRED, depre.scale(), RoundingMode.HALF_UP);
            left = left.subtract(amount);
            DynamicObject row = rows.addNew();
            row.set("realcard", cardId);
            row.set("orgduty", assEntry.get("orgduty"));
            row.set("assinfo", assEntry.getString("assinfo"));
            row.set("percent", assEntry.getBigDecimal("percent"));
            row.set("amount", amount);
        }
    }
}
