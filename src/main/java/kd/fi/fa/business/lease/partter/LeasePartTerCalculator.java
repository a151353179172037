/*
 * Validates the amounts on a lease partial termination bill and throws a KDBizException naming the
 * bill number at the first rule that fails.
 */
package kd.fi.fa.business.lease.partter;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 租赁部分终止金额
 */
public class LeasePartTerCalculator {

    /**
     * 校验部分终止信息：终止比例在0与1之间（不含），清理合计金额=原值-累计折旧-减值准备，剔除的租赁负债不超过其余额。
     */
    public static void checkTerInfo(DynamicObject bill) {
        String billNo = bill.getString("billno");
        BigDecimal proportion = bill.getBigDecimal("proportion");
        // Open interval: 0 and 1 are both rejected, while 0.3 passes.
        if (proportion.signum() <= 0 || proportion.compareTo(BigDecimal.ONE) >= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("部分终止单“%s”的终止比例须大于0且小于1。",
                    "LeasePartTerCalculator_0", "fi-fa-business"), billNo));
        }
        // E.g. 1000 - 300 - 50 = 650 must equal clrnetamount; compareTo ignores scale, so 650 and
        // 650.00 agree.
        BigDecimal netAmount = bill.getBigDecimal("clrassetvalue").subtract(bill.getBigDecimal("clraddupdepre"))
                .subtract(bill.getBigDecimal("clrdecval"));
        if (netAmount.compareTo(bill.getBigDecimal("clrnetamount")) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("部分终止单“%s”的清理合计金额不等于清理原值减累计折旧和减值准备。",
                    "LeasePartTerCalculator_1", "fi-fa-business"), billNo));
        }
        // The original and present debt removed are each checked against their own balance; either
        // one over its balance fails.
        if (bill.getBigDecimal("leasedebtorigin").compareTo(bill.getBigDecimal("leasedebtoriginbal")) > 0
                || bill.getBigDecimal("leasedebtpresent").compareTo(bill.getBigDecimal("leasedebtpresentbal")) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("部分终止单“%s”剔除的租赁负债超过其余额。",
                    "LeasePartTerCalculator_2", "fi-fa-business"), billNo));
        }
    }
}
