/*
 * Blocks un-auditing of lease contracts that already have downstream business. A first pass
 * collects the contract ids and maps every payment-plan entry id back to its contract. Three
 * batched lookups follow: downstream links of the contracts, downstream links of the plan entries,
 * and contracts with partial terminations. A second pass over the same entities adds one error for
 * each blocking condition, so a single contract can collect up to four messages.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;
import kd.fi.fa.business.lease.LeaseFutureBizChecker;

/**
 * 租赁合同 - 反审核 - 校验
 */
public class FaLeaseContractUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		List<Long> contractIdList = new ArrayList<>(dataEntities.length);
		// Maps plan entry id to owning contract id, so a downstream link found for a plan row can
		// be charged to its contract. Example: contract 10 with plan rows 101 and 102 gives
		// {101→10, 102→10}.
		Map<Long, Long> planToContractIdMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject leaseContract = dataEntity.getDataEntity();
			Long leaseContractId = (Long) leaseContract.getPkValue();
			contractIdList.add(leaseContractId);
			DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
			for (DynamicObject row : planEntry) {
				long entryId = (long) row.getPkValue();
				planToContractIdMap.put(entryId, leaseContractId);
			}
		}

		// Each returned link row names its upstream bill in getSId(). Collecting those bill ids
		// gives exactly the contracts that have some downstream bill.
		List<BFRow> contractBfRows = BFTrackerServiceHelper.loadBillLinkDown("fa_lease_contract", contractIdList.toArray(new Long[0]), true);
		Set<Long> pushedContractIdSet = contractBfRows.stream().map(v -> v.getSId().getBillId()).collect(Collectors.toSet());

		// Here the source ids are plan entry ids, not contract ids. They are translated back
		// through the map: a link row with source 102 adds contract 10 to the set.
		List<BFRow> planBfRows = BFTrackerServiceHelper.loadBillLinkDown("fa_lease_pay_plan", planToContractIdMap.keySet().toArray(new Long[0]), true);
		List<Long> pushedPlanIdList = planBfRows.stream().map(v -> v.getSId().getBillId()).collect(Collectors.toList());
		Set<Long> pushedPlanContractIdSet = new HashSet<>(dataEntities.length);
		for (Long planId : pushedPlanIdList) {
			Long contractId = planToContractIdMap.get(planId);
			pushedPlanContractIdSet.add(contractId);
		}
		// One batch call for all contracts instead of a query per contract.
		Set<Long> partTerLeaseContractIds = LeaseFutureBizChecker.getPartTerLeaseContractId(contractIdList);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject leaseContract = dataEntity.getDataEntity();
			Long leaseContractId = (Long) leaseContract.getPkValue();

			// The four checks are independent ifs rather than else-if, so every applicable reason
			// is reported, not just the first.
			if (pushedContractIdSet.contains(leaseContractId)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("存在后续实物卡片，反审核失败。", "FaLeaseContractUnAuditValidator_0", "fi-fa-opplugin"));
			}

			String rentSettleStatus = leaseContract.getString("rentsettlestatus");
			// Compares the stored status string with the name of enum constant C.
			if (LeaseContractRentSettleStatus.C.name().equals(rentSettleStatus)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("存在后续摊销与计息，反审核失败。", "FaLeaseContractUnAuditValidator_1", "fi-fa-opplugin"));
			}

			if (pushedPlanContractIdSet.contains(leaseContractId)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("付款计划存在下游单据，反审核失败。", "FaLeaseContractUnAuditValidator_2", "fi-fa-opplugin"));
			}

			if (partTerLeaseContractIds.contains(leaseContractId)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("存在后续租赁部分终止，不允许反审核。","FaLeaseContractUnAuditValidator_3", "fi-fa-opplugin"));
			}
		}
	}
}
