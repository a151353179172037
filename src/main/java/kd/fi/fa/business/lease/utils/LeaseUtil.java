/*
 * Rebuilds the payment plan of a changed lease contract and totals it. generatePayPlan4Chg first
 * copies the original contract's rows that have received any payment into the changed copy. It
 * then adds a row for each payment rule date that falls after the latest of those rows, creating
 * every row through addPlan. calLeaseContractAmount4Submit sums the rent of whatever plan the copy
 * holds when it is called, so it reflects a regenerated plan only if it runs afterwards.
 */
package kd.fi.fa.business.lease.utils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 租赁合同付款计划与金额
 */
public class LeaseUtil {

    /**
     * 变更后按付款规则重新生成付款计划：原合同已付（含部分支付）的计划行保留，规则中晚于最后已付日期的支付日生成新行。
     */
    public static void generatePayPlan4Chg(DynamicObject changeBakContract, DynamicObject oriContract) {
        DynamicObjectCollection plan = changeBakContract.getDynamicObjectCollection("payplanentryentity");
        // The copy's plan is rebuilt from scratch, so any rows it already held are discarded.
        plan.clear();
        Date lastPaidDate = null;
        for (DynamicObject row : oriContract.getDynamicObjectCollection("payplanentryentity")) {
            // A row counts as paid, fully or in part, when unpaid rent is below rent. For example,
            // rent 1000 with 400 unpaid is kept with 400 unpaid, while rent 1000 with 1000 unpaid
            // is dropped and its date may be regenerated from the rules.
            if (row.getBigDecimal("unpaidrent").compareTo(row.getBigDecimal("rent")) < 0) {
                addPlan(plan, row.getDate("planpaydate"), row.getBigDecimal("rent"), row.getBigDecimal("unpaidrent"));
                // The latest kept date is tracked whatever order the original rows are in.
                if (lastPaidDate == null || row.getDate("planpaydate").after(lastPaidDate)) {
                    lastPaidDate = row.getDate("planpaydate");
                }
            }
        }
        for (DynamicObject rule : changeBakContract.getDynamicObjectCollection("payruleentryentity")) {
            Calendar payDate = Calendar.getInstance();
            payDate.setTime(rule.getDate("startdate"));
            // A frequency of zero or less is treated as one month, so the loop below always
            // advances.
            int frequency = Math.max(rule.getInt("frequency"), 1);
            // Pay dates step by the frequency in months from the start date, and the end date
            // itself is included. For example, start Jan 15, end Jun 15 and frequency 3 give Jan
            // 15 and Apr 15. Calendar clamps month ends (Jan 31 plus one month is Feb 28 or 29),
            // and later steps continue from the clamped day.
            while (!payDate.getTime().after(rule.getDate("enddate"))) {
                // Only dates strictly after the latest paid date are added, so a rule date equal
                // to it is skipped; with no paid rows every rule date is added.
                if (lastPaidDate == null || payDate.getTime().after(lastPaidDate)) {
                    // A generated row starts fully unpaid, with unpaid rent equal to rent.
                    addPlan(plan, payDate.getTime(), rule.getBigDecimal("rent"), rule.getBigDecimal("rent"));
                }
                payDate.add(Calendar.MONTH, frequency);
            }
        }
    }

    /**
     * Appends one plan row. Kept rows therefore come first in original order, followed by the
     * generated rows rule by rule.
     */
    private static void addPlan(DynamicObjectCollection plan, Date planPayDate, BigDecimal rent, BigDecimal unpaidRent) {
        DynamicObject row = plan.addNew();
        row.set("planpaydate", planPayDate);
        row.set("rent", rent);
        row.set("unpaidrent", unpaidRent);
    }

    /**
     * 合同总金额为付款计划租金之和
     */
    public static void calLeaseContractAmount4Submit(DynamicObject changeBakContract) {
        // An empty plan gives an amount of zero.
        BigDecimal amount = changeBakContract.getDynamicObjectCollection("payplanentryentity").stream()
                .map(v -> v.getBigDecimal("rent")).reduce(BigDecimal.ZERO, BigDecimal::add);
        changeBakContract.set("contractamount", amount);
    }
}
