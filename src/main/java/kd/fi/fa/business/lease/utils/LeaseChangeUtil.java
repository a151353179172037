/*
 * Shared steps of lease change and partial termination bills around the bill's changebakcontract.
 * updateChangeBakContract creates that backup on first use through
 * LeaseContractBackupUtils.backup, applies partial termination amounts, links it to the bill and
 * saves all backups together. getAftContractForValidate gives validators the changed contract even
 * before a backup is saved, and deleteChangeBakContract removes the backups. setAmortizationDate
 * and updateAcctOrg fill derived bill fields, and isEffectPayPlan decides from the change items
 * whether the pay plan is affected.
 */
package kd.fi.fa.business.lease.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.LeaseContractBackupUtils;

/**
 * 租赁变更单与部分终止单的公共处理。变更备份合同（changebakcontract）是原合同的一份备份，
 * 保存变更后的合同内容；审核时才写回原合同。
 */
public class LeaseChangeUtil {
    /** 影响付款计划的变更项 */
    private static final List<String> PAY_PLAN_FIELDS = Arrays.asList("payruleentryentity", "leaseenddate");

    /**
     * 变更项对应的合同字段标识
     */
    public static Set<String> getChangeFields(DynamicObject bill) {
        // Each change item's base data number is taken as the contract field key; duplicates
        // collapse in the set.
        return bill.getDynamicObjectCollection("changeitems").stream()
                .map(v -> v.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
    }

    /**
     * 变更是否影响付款计划：部分终止按比例减少租金，总是影响；变更单看是否变更付款规则或租赁结束日期。
     */
    public static boolean isEffectPayPlan(DynamicObject bill) {
        // A partial termination bill returns true without reading change items.
        if ("fa_lease_part_ter".equals(bill.getDataEntityType().getName())) {
            return true;
        }
        Set<String> changeFields = getChangeFields(bill);
        // True when the pay rule entries, the lease end date or both are among the changed fields.
        return PAY_PLAN_FIELDS.stream().anyMatch(changeFields::contains);
    }

    /**
     * 变更后的合同：首张单据的变更备份合同，未备份时为原合同的副本。
     */
    public static DynamicObject getAftContractForValidate(OperateOption option, AddValidatorsEventArgs e) {
        // Only the first bill is looked at; an empty batch gives null.
        if (e.getDataEntities().length == 0) {
            return null;
        }
        DynamicObject bill = e.getDataEntities()[0];
        DynamicObject changeBakContract = bill.getDynamicObject("changebakcontract");
        if (changeBakContract != null) {
            return changeBakContract;
        }
        // This copy is unsaved and carries the contract's current values.
        return LeaseContractBackupUtils.backup(bill.getDynamicObject("leasecontract"));
    }

    /**
     * 生成或更新单据的变更备份合同；部分终止时按清理金额与终止比例计算终止后的合同金额和租金。
     */
    public static void updateChangeBakContract(OperateOption option, BeginOperationTransactionArgs e, boolean isPartTer) {
        List<DynamicObject> bakContracts = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject contract = bill.getDynamicObject("leasecontract");
            DynamicObject bakContract = bill.getDynamicObject("changebakcontract");
            // The backup is created once; later saves reuse it and overwrite its amounts.
            if (bakContract == null) {
                bakContract = LeaseContractBackupUtils.backup(contract);
            }
            if (isPartTer) {
                // Amounts are derived from the original contract, not the backup, so repeating the
                // operation does not subtract twice.
                applyPartTermination(bill, contract, bakContract);
            }
            bakContracts.add(bakContract);
            bill.set("changebakcontract", bakContract);
        }
        SaveServiceHelper.save(bakContracts.toArray(new DynamicObject[0]));
    }

    private static void applyPartTermination(DynamicObject bill, DynamicObject contract, DynamicObject bakContract) {
        // Lease assets drop by the cleared original value, e.g. 10000 - 3000 = 7000.
        bakContract.set("leaseassets", contract.getBigDecimal("leaseassets").subtract(bill.getBigDecimal("clrassetvalue")));
        // Both liabilities become balance minus the removed part, original and present alike.
        bakContract.set("leaseliabori", bill.getBigDecimal("leasedebtoriginbal").subtract(bill.getBigDecimal("leasedebtorigin")));
        bakContract.set("leaseliab", bill.getBigDecimal("leasedebtpresentbal").subtract(bill.getBigDecimal("leasedebtpresent")));
        // Share of rent kept: proportion 0.3 gives 0.7, so a rent of 1000 becomes 700.00.
        BigDecimal remain = BigDecimal.ONE.subtract(bill.getBigDecimal("proportion"));
        DynamicObjectCollection rules = contract.getDynamicObjectCollection("payruleentryentity");
        DynamicObjectCollection bakRules = bakContract.getDynamicObjectCollection("payruleentryentity");
        // Rows are paired by index and the loop stops at the shorter list; extra rows in either
        // list keep their rent.
        for (int i = 0; i < bakRules.size() && i < rules.size(); i++) {
            // Rounded to two places half up, e.g. 333.33 x 0.7 = 233.331 becomes 233.33.
            bakRules.get(i).set("rent", rules.get(i).getBigDecimal("rent").multiply(remain).setScale(2, RoundingMode.HALF_UP));
        }
    }

    /**
     * 核算组织取合同的组织
     */
    public static void updateAcctOrg(DynamicObject bill) {
        // Always overwrites acctorg with the contract's org.
        bill.set("acctorg", bill.getDynamicObject("leasecontract").getDynamicObject("org"));
    }

    /**
     * 摊销起始日期取生效日期，早于租赁当前期间时取当前期间的开始日期；摊销期间为该日期所在期间。
     *
     * @param mustHavePeriod 为 true 时摊销起始日期不在任何期间内则不允许继续
     */
    public static void setAmortizationDate(DynamicObject[] bills, boolean mustHavePeriod) {
        for (DynamicObject bill : bills) {
            Date date = bill.getDate("effectivedate");
            // Bills without an effective date are skipped and keep their amortization fields.
            if (date == null) {
                continue;
            }
            DynamicObject curPeriod = QueryServiceHelper.queryOne("fa_lease_init", "curperiod.begindate as begindate",
                    new QFilter[]{new QFilter("org", "=", bill.getLong("leasecontract.org.id"))});
            // An effective date earlier than the begin date of the org's current lease period is
            // moved to that begin date; a later date is kept.
            if (curPeriod != null && curPeriod.getDate("begindate") != null && curPeriod.getDate("begindate").after(date)) {
                date = curPeriod.getDate("begindate");
            }
            // Matches periods by date range only, without a period type filter.
            QFilter periodFilter = new QFilter("begindate", "<=", date).and("enddate", ">=", date);
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", periodFilter.toArray());
            // When mustHavePeriod is false, a missing period still sets the date and leaves
            // amortizationperiod null.
            if (period == null && mustHavePeriod) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”的摊销起始日期不在任何会计期间内。",
                        "LeaseChangeUtil_0", "fi-fa-business"), bill.getString("billno")));
            }
            bill.set("amortizationdate", date);
            bill.set("amortizationperiod", period == null ? null : period.getLong("id"));
        }
    }

    /**
     * 删除单据的变更备份合同
     */
    public static void deleteChangeBakContract(DynamicObject[] bills) {
        // Bills without a backup are skipped; delete is still called when no ids remain.
        Object[] ids = Arrays.stream(bills).map(v -> v.getDynamicObject("changebakcontract")).filter(v -> v != null)
                .map(DynamicObject::getPkValue).toArray();
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_lease_contract"), ids);
    }
}
