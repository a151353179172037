/*
 * Runs the audit of lease change bills and partial-termination bills (fa_lease_part_ter) inside
 * the operation transaction. After the parent step it sets amortization dates and runs
 * LeaseChangeHandler. It then checks, per contract, that the summed rent of its
 * fa_lease_rent_settle records equals its plan's unpaid rent, and throws to stop the audit if not.
 * Last, it sets pushstatus to B on some bills and leaves the rest as they are. For change bills
 * this depends on the picked change items and on moved asset value or depreciation months; for
 * partial terminations, on whether the after amounts equal the before amounts minus the cleared
 * amounts.
 */
package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 「租赁变更单」的审核操作
 */
public class FaLeaseChangeBillAuditOp extends AbstractPcLockOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The listed fields are loaded onto the bill entities given to later events, and the
        // push-status and amount checks below read every one of them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("leasecontract");
        fieldKeys.add("effectivedate");
        fieldKeys.add("changeitems");
        fieldKeys.add("changebakcontract");
        fieldKeys.add("befcontract");
        fieldKeys.add("aftcontract");
        fieldKeys.add("amortizationdate");
        fieldKeys.add("pushstatus");
        fieldKeys.add("amortizationperiod");
        fieldKeys.add("clrassetvalue");/*剔除资产原值*/
        fieldKeys.add("leasedebtorigin");
        fieldKeys.add("leasedebtpresent");/*剔除租赁负债*/
        fieldKeys.add("leasedebtoriginbal");
        fieldKeys.add("leasedebtpresentbal");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaLeaseChangeBillAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The parent step runs first. The balance check sees the bills after setAmortizationDate
        // and LeaseChangeHandler, and push status is set last, so it is reached only when the
        // check did not throw.
        super.beginOperationTransaction(e);
        LeaseChangeUtil.setAmortizationDate(e.getDataEntities(), false);
        new LeaseChangeHandler(e.getDataEntities()).handle();
        checkLeaseLiabOriAftChg(e);
        String name = billEntityType.getName();
        // One class serves both bill types, and the entity name picks the push-status rule.
        boolean isPartTer = "fa_lease_part_ter".equals(name);
        if (!isPartTer) {
            //变更后若租赁资产原值、租赁负债、折旧/摊销当期月数、付款规则、租赁期、租金、支付日期均无变化，则不用推平台
            setLeaseChangePushStatus(e.getDataEntities());
        } else {
            setLeasePartTerPushStatus(e.getDataEntities());
        }
    }

    /**
     * 变更后若租赁资产原值、租赁负债、折旧/摊销当期月数、付款规则、租赁期、租金、支付日期均无变化，则不用推平台
     */
    private void setLeaseChangePushStatus(DynamicObject[] dataEntities) {
        // 查找租赁变更单分录中存在映射关系的分录，控制哪些变更项不推送平台。
        DynamicObjectCollection existsMappings = QueryServiceHelper.query("fa_change_map", "leasechgitem",
                new QFilter[]{new QFilter(Fa.dot("leasechgitem", "number"), "not in", Arrays.asList("payruleentryentity", "leaseenddate"))});
        // These are the ids of change items that have an fa_change_map row, leaving out pay rule
        // and lease end date items, so picking only those two never counts as a mapped change.
        Set<Long> existsMappingLeaseChgItems = existsMappings.stream().map(v -> v.getLong("leasechgitem")).collect(Collectors.toSet());
        for (DynamicObject dataEntity : dataEntities) {
            // Exempt contracts are always marked B, whatever changed.
            boolean isExempt = dataEntity.getDynamicObject("leasecontract").getBoolean("isexempt");
            if (isExempt) {
                dataEntity.set("pushstatus", "B");
            } else {
                // Example: with only payruleentryentity picked and leaseassets 100 before and
                // after, the result is (true, true) and the bill is marked B; with 100 then 120
                // the second value is false and pushstatus stays as it was.
                Tuple<Boolean, Boolean> tuple = checkChangePayRuleOrEndDateAndValue(dataEntity);
                boolean onlyPayRuleOrEndDateChange = tuple.item1;
                boolean valueChange = tuple.item2;
                if (onlyPayRuleOrEndDateChange) {
                    if (valueChange) {
                        dataEntity.set("pushstatus", "B");
                    }
                } else {
                    // In this branch the second value is true only when pay rule or end date is
                    // among other picked items and asset value or depreciation months moved;
                    // otherwise B is set only when no picked item has a mapping.
                    if (!valueChange) {
                        if (checkLeaseChangeMapAssetChange(dataEntity, existsMappingLeaseChgItems)) {
                            dataEntity.set("pushstatus", "B");
                        }
                    }
                }
            }
        }
    }

    /**
     * A partial termination is marked B only when its amounts balance and none of its picked
     * change items maps to a card item other than the four amount fields.
     */
    private void setLeasePartTerPushStatus(DynamicObject[] dataEntities) {
        List<String> amountFields = Arrays.asList("originalval", "leasedebtorigin", "leasedebtpresent", "noconfirmfincost");
        // Mappings to these amount fields are left out so they never block B, because
        // checkAmountFields compares those amounts directly.
        QFilter filter = new QFilter(Fa.dot("cardchgitem", "number"), "not in", amountFields);
        DynamicObjectCollection existsMappings = QueryServiceHelper.query("fa_change_map", "leasechgitem",
                new QFilter[]{filter});
        Set<Long> existsMappingLeaseChgItems = existsMappings.stream().map(v -> v.getLong("leasechgitem")).collect(Collectors.toSet());
        for (DynamicObject dataEntity : dataEntities) {
            Boolean amountFieldsEqual = checkAmountFields(dataEntity);
            if (amountFieldsEqual && checkLeaseChangeMapAssetChange(dataEntity, existsMappingLeaseChgItems)) {
                dataEntity.set("pushstatus", "B");
            }
        }
    }

    /**
     * Returns true when the bill has no picked change items, or when none of their ids is in the
     * mapped set; one shared id gives false.
     */
    private static boolean checkLeaseChangeMapAssetChange(DynamicObject bill, Set<Long> existsMappingLeaseChgItems) {
        DynamicObjectCollection leaseChangeItemCollection = bill.getDynamicObjectCollection("changeitems");
        Set<Long> leaseChangeItemSet = leaseChangeItemCollection.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        if (leaseChangeItemSet.size() == 0) {
            return true;
        }
        return Collections.disjoint(leaseChangeItemSet, existsMappingLeaseChgItems);
    }

    /**
     * @return 第1个布尔值为true表示变更项仅为付款规则和/或租赁结束日期，此时第2个布尔值true表示相关值无变动；
     * 第1个布尔值为false时，第2个布尔值true表示变更项含付款规则或租赁结束日期且相关值有变动。
     */
    private static Tuple<Boolean, Boolean> checkChangePayRuleOrEndDateAndValue(DynamicObject bill) {
        // The pair depends only on the set of changed field names. Exactly {payruleentryentity},
        // exactly {leaseenddate}, or exactly both give true first; any other set holding either
        // gives false with a moved flag; a set holding neither gives (false, false).
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);
        if (changeFields.size() == 1) {
            String changeField = changeFields.stream().findFirst().get();
            if ("payruleentryentity".equals(changeField)) {
                return new Tuple<>(true, checkAssetsValueNoChange(bill));
            } else if ("leaseenddate".equals(changeField)) {
                return new Tuple<>(true, checkDepMonthsValueNoChange(bill));
            }
        } else if (changeFields.size() == 2) {
            if (changeFields.contains("payruleentryentity") && changeFields.contains("leaseenddate")) {
                return new Tuple<>(true, checkAssetsValueNoChange(bill) && checkDepMonthsValueNoChange(bill));
            }
        }
        // Here the second value is true when leaseassets or depremonths differ between before and
        // after. Example: leaseenddate plus one other field, with depremonths 12 then 18, gives
        // (false, true).
        if (changeFields.contains("payruleentryentity") || changeFields.contains("leaseenddate")) {
            return new Tuple<>(false, !(checkAssetsValueNoChange(bill) && checkDepMonthsValueNoChange(bill)));
        }
        return new Tuple<>(false, false);
    }

    /**
     * A missing leaseassets reads as zero, and compareTo ignores scale, so 100 and 100.00 count as
     * equal.
     */
    private static Boolean checkAssetsValueNoChange(DynamicObject bill) {
        DynamicObject befContract = bill.getDynamicObject("befcontract");
        DynamicObject aftContract = bill.getDynamicObject("aftcontract");
        BigDecimal befLeaseAssets = befContract.getBigDecimal("leaseassets") == null
                ? BigDecimal.ZERO : befContract.getBigDecimal("leaseassets");
        BigDecimal aftLeaseAssets = aftContract.getBigDecimal("leaseassets") == null ?
                BigDecimal.ZERO : aftContract.getBigDecimal("leaseassets");
        return befLeaseAssets.compareTo(aftLeaseAssets) == 0;
    }

    /**
     * Each amount must satisfy before minus cleared equals after, with nulls read as zero.
     * Example: leaseassets 1000 before, clrassetvalue 300 and 700 after pass. The liability
     * balances come from the bill itself and are checked against the after contract's leaseliabori
     * and leaseliab.
     */
    private static Boolean checkAmountFields(DynamicObject bill) {
        DynamicObject befContract = bill.getDynamicObject("befcontract");
        BigDecimal befLeaseAssets = befContract.getBigDecimal("leaseassets") == null
                ? BigDecimal.ZERO : befContract.getBigDecimal("leaseassets");
        BigDecimal befLeaseLiabOriBal = bill.getBigDecimal("leasedebtoriginbal") == null
                ? BigDecimal.ZERO : bill.getBigDecimal("leasedebtoriginbal");
        BigDecimal befLeaseLiabBal = bill.getBigDecimal("leasedebtpresentbal") == null
                ? BigDecimal.ZERO : bill.getBigDecimal("leasedebtpresentbal");

        BigDecimal clrAssetValue = bill.getBigDecimal("clrassetvalue") == null
                ? BigDecimal.ZERO : bill.getBigDecimal("clrassetvalue");
        BigDecimal clrLeaseLiabOri = bill.getBigDecimal("leasedebtorigin") == null
                ? BigDecimal.ZERO : bill.getBigDecimal("leasedebtorigin");
        BigDecimal clrLeaseLiab = bill.getBigDecimal("leasedebtpresent") == null
                ? BigDecimal.ZERO : bill.getBigDecimal("leasedebtpresent");

        DynamicObject aftContract = bill.getDynamicObject("aftcontract");
        BigDecimal aftLeaseAssets = aftContract.getBigDecimal("leaseassets") == null
                ? BigDecimal.ZERO : aftContract.getBigDecimal("leaseassets");
        BigDecimal aftLeaseLiabOri = aftContract.getBigDecimal("leaseliabori") == null
                ? BigDecimal.ZERO : aftContract.getBigDecimal("leaseliabori");
        BigDecimal aftLeaseLiab = aftContract.getBigDecimal("leaseliab") == null
                ? BigDecimal.ZERO : aftContract.getBigDecimal("leaseliab");

        boolean leaseAssetsEqual = befLeaseAssets.subtract(clrAssetValue).compareTo(aftLeaseAssets) == 0;
        boolean leaseLiabOriEqual = befLeaseLiabOriBal.subtract(clrLeaseLiabOri).compareTo(aftLeaseLiabOri) == 0;
        boolean leaseLiabEqual = befLeaseLiabBal.subtract(clrLeaseLiab).compareTo(aftLeaseLiab) == 0;
        return leaseAssetsEqual && leaseLiabOriEqual && leaseLiabEqual;
    }

    private static Boolean checkDepMonthsValueNoChange(DynamicObject bill) {
        DynamicObject befContract = bill.getDynamicObject("befcontract");
        DynamicObject aftContract = bill.getDynamicObject("aftcontract");
        int befDepReMonths = befContract.getInt("depremonths");
        int aftDepReMonths = aftContract.getInt("depremonths");
        return befDepReMonths == aftDepReMonths;
    }

    /**
     * Picks the lock config number from the entity name; any other name adds none.
     */
    protected void setPcLockCofig() {
        String name = billEntityType.getName();
        if ("fa_lease_change_bill".equals(name)) {
            super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
        } else if("fa_lease_part_ter".equals(name)){
            super.pcLockCofigBillNoList.add("FA_LEASE_PART_TER_CONFIG_01");
        }

    }

    /**
     * 审核租赁变更单校验：变更后摊销与计息的累计租金需等于未付租金之和，不相等时抛出异常不允许审核。
     */
    private void checkLeaseLiabOriAftChg(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Holds the contracts whose bill org has interest_amortize_schema set to B; the parameter
        // reads as A when unset.
        Set<Long> interestByMonthContractIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDynamicObject("org");
            String interestAmortizeSchema = SystemParamHelper.getStringParam("interest_amortize_schema", (Long) org.getPkValue(),
                    InterestAmortizeSchema.A.name());
            if (InterestAmortizeSchema.B.name().equals(interestAmortizeSchema)) {
                interestByMonthContractIds.add(dataEntity.getDynamicObject("leasecontract").getLong("id"));
            }
        }
        Object[] leaseContractPks = Arrays.stream(e.getDataEntities()).map(v -> v.getDynamicObject("leasecontract").getPkValue()).toArray();
        QFilter contractFilter = new QFilter("id", "in", leaseContractPks);
        String contractFields = Fa.comma("id",
                "number",
                "sourcetype",
                "initconfirmdate",
                "sysswitchdate",
                Fa.dot("payplanentryentity", "planpaydate"),
                Fa.dot("payplanentryentity", "unpaidrent"),
                "isexempt");
        // Because payment plan entry fields are selected, rows come back one per plan entry with
        // the header fields repeated, so grouping by id gathers each contract's entries.
        DynamicObjectCollection contractList = QueryServiceHelper.query("fa_lease_contract", contractFields,
                contractFilter.toArray());
        // key=合同id；value=合同付款计划分录行
        Map<Long, List<DynamicObject>> leaseContractMap = contractList.stream()
                .filter(contract -> !interestByMonthContractIds.contains(contract.getLong("id")) || !contract.getBoolean("isexempt"))
                .collect(Collectors.groupingBy(v -> v.getLong("id")));
        // A contract is dropped only when it is both in the schema-B set and exempt. If every
        // contract is dropped, nothing is checked.
        if (leaseContractMap.size() == 0) {
            return;
        }
        QFilter rentSettleFilter = new QFilter("leasecontract", "in", leaseContractMap.keySet());
        String rentSettleFields = Fa.comma("leasecontract", "rent");
        DynamicObjectCollection rentSettleList = QueryServiceHelper.query("fa_lease_rent_settle", rentSettleFields,
                rentSettleFilter.toArray());
        // key=合同id; value=摊销与计息记录
        Map<Long, List<DynamicObject>> groupRentSettle = rentSettleList.stream()
                .collect(Collectors.groupingBy(v -> v.getLong("leasecontract")));
        // Only contracts with at least one rent settle record are compared; a contract without
        // records passes.
        for (Map.Entry<Long, List<DynamicObject>> entry : groupRentSettle.entrySet()) {
            Long contractId = entry.getKey();
            // 累计租金
            BigDecimal sumRent = entry.getValue().stream().map(v -> v.getBigDecimal("rent")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> plainContract = leaseContractMap.get(contractId);
            if (plainContract == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("根据合同id“%s”未找到合同对象。",
                        "FaLeaseChangeBillAuditOp_0", "fi-fa-opplugin", new Object[0]), contractId));
            }
            // 未付租金之和
            BigDecimal totalUnpaidRent = getTotalUnpaidRent(plainContract);
            // Example: settle rents 100 + 200 give 300. Unpaid plan rents 150 + 150 pass, while
            // 150 + 100 give 250 and throw. The comparison is exact, with no rounding tolerance.
            if (sumRent.compareTo(totalUnpaidRent) != 0) {
                String contractNumber = plainContract.get(0).getString("number");
                throw new KDBizException(String.format(ResManager.loadKDString("合同“%1$s”变更后，摊销与计息的累计租金“%2$s”不等于未付租金之和“%3$s”。",
                        "FaLeaseChangeBillAuditOp_1", "fi-fa-opplugin", new Object[0]),
                        contractNumber, sumRent.stripTrailingZeros().toPlainString(),
                        totalUnpaidRent.stripTrailingZeros().toPlainString()));
            }
        }
    }


    /**
     * Sums unpaidrent over plan entries dated on or after a cut-off: initconfirmdate for source
     * type A, sysswitchdate otherwise. The header values are read from the first row.
     */
    private BigDecimal getTotalUnpaidRent(List<DynamicObject> plainContract) {
        if (plainContract ==null || plainContract.isEmpty()) {
            return BigDecimal.ZERO;
        }
        String sourceType = plainContract.get(0).getString("sourcetype");
        Date initConfirmDate = plainContract.get(0).getDate("initconfirmdate");
        Date sysSwitchDate = plainContract.get(0).getDate("sysswitchdate");
        Date date = LeaseContractSourceType.A.name().equals(sourceType) ? initConfirmDate : sysSwitchDate;
        BigDecimal totalUnpaidRent = BigDecimal.ZERO;
        for (DynamicObject contract : plainContract) {
            Date planPayDate = contract.getDate(Fa.dot("payplanentryentity", "planpaydate"));
            // Entries that DateUtil.compareDate ranks before the cut-off are skipped. Example:
            // unpaid 100, 200 and 300, with only the first before the cut-off, give 500.
            if (DateUtil.compareDate(planPayDate, date) < 0) {
                continue;
            }
            BigDecimal unpaidRent = contract.getBigDecimal(Fa.dot("payplanentryentity", "unpaidrent"));
            totalUnpaidRent = totalUnpaidRent.add(unpaidRent);
        }
        return totalUnpaidRent;
    }
}
