/*
 * Reverses the audit of a lease change bill. For each bill it records the before and after backup
 * contracts to restore, then clears those links, the amortization date and the amortization
 * period. It also resets the push status and releases the modify lock on the after-contract. After
 * saving the bills, it finds which after-contracts already have interest detail rows, restores the
 * backups, deletes the first-accrual backups and adjusts debit balances for the qualifying
 * contracts. Finally it repoints earlier debit balance rows from the before-backup contract to the
 * live contract, and the base class hook runs last.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.LeaseContractBackupUtils;
import kd.fi.fa.business.lease.backup.RestoreLeaseContractInfo;
import kd.fi.fa.business.lease.utils.FaLeaseDebitBalanceUtils;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

/**
 * @Description 租赁变更单（租赁合同的变更）反审核
 */
public class FaLeaseChangeBillUnAuditOp extends AbstractPcLockOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(FaLeaseChangeBillUnAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("effectivedate");
        fieldKeys.add("befcontract");
        fieldKeys.add("aftcontract");
        fieldKeys.add("leasecontract");
        fieldKeys.add("amortizationdate");
        fieldKeys.add("amortizationperiod");
        fieldKeys.add("changeitems");
        fieldKeys.add("pushstatus");
        //清理状态
        fieldKeys.add("clrpushstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaLeaseChangeBillUnAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The maps are keyed by the live lease contract id, so two bills on the same contract
        // would leave only the later bill's values.
        List<RestoreLeaseContractInfo> infoList = new ArrayList<>(e.getDataEntities().length);
        List<Long> befContractIds = new ArrayList<>(e.getDataEntities().length);
        List<Long> contractIds = new ArrayList<>(e.getDataEntities().length);
        Map<Long, Long> contractId2BefContractIdMap = new HashMap<>(e.getDataEntities().length);
        Map<Long, Long> contractId2AftContractIdMap = new HashMap<>(e.getDataEntities().length);
        Map<Long, Long> contractId2amortPeriodIdMap = new HashMap<>(12);
        for (DynamicObject bill : e.getDataEntities()) {
            //恢复变更前的合同
            DynamicObject befContract = bill.getDynamicObject("befcontract");
            long befContractId = befContract.getLong("id");
            DynamicObject aftContract = bill.getDynamicObject("aftcontract");
            long aftContractId = aftContract.getLong("id");
            RestoreLeaseContractInfo info = new RestoreLeaseContractInfo();
            info.setBeforeBackupedContrId(befContractId);
            info.setAfterBackupedContrId(aftContractId);
            infoList.add(info);
            // 变更前合同  用于删除备份合同
            befContractIds.add(befContractId);
            // The links are cleared only after their ids have been captured, because the restore
            // info and the maps still need those ids.
            bill.set("befcontract", null);
            bill.set("aftcontract", null);
            // 下推状态设为未下推
            bill.set("pushstatus", "A");

            // A failed lock release is only logged, so the unaudit continues even when the lock
            // cannot be released.
            try {
                // 反审核 释放变更后合同的互斥锁
                MutexHelper.release("fa_lease_contract", "modify", String.valueOf(aftContractId));
            } catch (Exception exception) {
                logger.info("释放租赁合同互斥锁失败：" + exception.getMessage());
            }
            DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
            Long contractId = leaseContract.getLong("id");
            contractIds.add(contractId);
            contractId2BefContractIdMap.put(contractId, befContractId);
            contractId2AftContractIdMap.put(contractId, aftContractId);
            // The amortization period is captured here, before clearAmortizationDate wipes it,
            // because the debit balance steps below depend on it.
            contractId2amortPeriodIdMap.put(bill.getLong("leasecontract.id"), bill.getLong("amortizationperiod.id"));
        }
        clearAmortizationDate(e.getDataEntities());

        // The bills are persisted with the cleared links and status before the contracts are
        // restored.
        SaveServiceHelper.update(e.getDataEntities());
        // Interest detail rows are looked up by the after-change contract ids, not by the live
        // contract ids.
        QFilter[] interestDetailFilters = {new QFilter("leasecontract", "in",
            contractId2AftContractIdMap.values()),};

        DynamicObjectCollection interestDetailList =
            QueryServiceHelper.query("fa_interest_detail", "leasecontract", interestDetailFilters);
        Set<Long> existedDetailContractIds = new HashSet<>(interestDetailList.size());
        for (DynamicObject interestDetail : interestDetailList) {
            existedDetailContractIds.add(interestDetail.getLong("leasecontract"));
        }

        List<Long> contractIds4DebitBal = new ArrayList<>(existedDetailContractIds.size());
        // Maps back to live contract ids: a live contract qualifies only when its after-change
        // contract has at least one interest detail row; for example, live 100 with after-contract
        // 300 qualifies if any row references 300.
        for (Long contractId : contractIds) {
            Long afterId = contractId2AftContractIdMap.get(contractId);
            if (existedDetailContractIds.contains(afterId)) {
                contractIds4DebitBal.add(contractId);
            }
        }

        // 恢复备份合同
        LeaseContractBackupUtils.restore(infoList);
        //删除备份的初次计提的合同
        LeaseContractBackupUtils.deleteFirstBack(befContractIds);

        // The debit balance adjustment runs only when some contract qualified, and only after the
        // backups have been restored.
        if (contractIds4DebitBal.size() > 0) {
            FaLeaseDebitBalanceUtils.modifyDebitBalanceData4ChgUnaudit(contractIds4DebitBal, contractId2amortPeriodIdMap);
        }

        List<Object[]> debitBalanceParamList = new ArrayList<>(contractId2BefContractIdMap.size());

        // Each parameter row follows the placeholders in order: new contract id, master id, old
        // contract id, then the period bound; the live id fills both the first and second slots.
        for (Map.Entry<Long, Long> contractId2BefContractId : contractId2BefContractIdMap.entrySet()) {
            Object[] debitBalanceParamArr = new Object[4];
            debitBalanceParamArr[0] = contractId2BefContractId.getKey();
            debitBalanceParamArr[1] = contractId2BefContractId.getKey();
            debitBalanceParamArr[2] = contractId2BefContractId.getValue();
            debitBalanceParamArr[3] = contractId2amortPeriodIdMap.get(contractId2BefContractId.getKey());
            debitBalanceParamList.add(debitBalanceParamArr);
        }

        // For live contract 100, before-backup 200 and period 50, rows with master 100, contract
        // 200 and a period id below 50 are switched to contract 100; rows at period 50 or later
        // are left as they are.
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_lease_debit_balance set fleasecontractid = ? "
            + "where fcontractmasterid = ? and fleasecontractid = ? and famortizationperiodid < ?", debitBalanceParamList);
        super.beginOperationTransaction(e);
    }

    /**
     * Chooses the lock configuration by bill type; other types register none.
     */
    protected void setPcLockCofig() {
        String name = billEntityType.getName();
        if ("fa_lease_change_bill".equals(name)) {
            super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
        } else if ("fa_lease_part_ter".equals(name)) {
            super.pcLockCofigBillNoList.add("FA_LEASE_PART_TER_CONFIG_01");
        }
    }

    /**
     * Both fields are set to null only on the in-memory bills; they reach the database through the
     * update that beginOperationTransaction runs afterwards.
     */
    private void clearAmortizationDate(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            bill.set("amortizationdate", null);
            bill.set("amortizationperiod", null);
        }
    }
}
