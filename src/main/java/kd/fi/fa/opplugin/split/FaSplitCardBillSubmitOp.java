/*
 * Submits asset split bills. It adds submit-only validators to those of the save operation, reuses
 * the whole save processing, then passes each bill to
 * FaSplitCardBillAssetCardOp.splitConvertCardProcess and fills missing profit centers on new
 * after-split rows. Card processing must succeed for every bill before any profit center is
 * touched. Profit center lookup is batched: org enablement and org mappings are fetched once for
 * all bills, and getCostCenterId2ProfitCenter collects cost-center profit centers into a map before
 * profitCenterProcess walks the rows again to assign them.
 */
package kd.fi.fa.opplugin.split;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.assetsplit.FaSplitBillAndCardHelper;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaMigrateDateValidator;

public class FaSplitCardBillSubmitOp extends FaSplitCardBillSaveOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // These run after every validator the save operation registers through the parent call.
        e.addValidator(new FaMigrateDateValidator());
        e.addValidator(new FaSplitCardBillSubmitValidator());
        e.addValidator(new FaSplitCardBillSubmitCompFieldValidator());
        e.addValidator(new FaSplitCardBillWorkLoadValidator());
        e.addValidator(new FaSplitCardBillAboutReStartRealBillValidator());
        e.addValidator(new FaSplitCardBillPolicyValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Under isTaxDepre nothing runs. Otherwise the parent first does the full save processing,
        // so card processing sees the recalculated amounts, quantities and filled after-entry
        // fields.
        if (isTaxDepre) {
            return;
        }
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // One instance, built with the submit key and a false flag, is reused for every bill.
        FaSplitCardBillAssetCardOp splitCardOp = new FaSplitCardBillAssetCardOp("submit", false, new FaSplitBillAndCardHelper());
        // Card processing runs inside a transaction opened by TX.requiresNew and closed with the
        // try block. The first non-null message stops the loop and propagates as a KDBizException,
        // so later bills are not processed and the profit center step is never reached.
        try (TXHandle handle = TX.requiresNew()) {
            for (DynamicObject splitBill : dataEntities) {
                String errorMsg = splitCardOp.splitConvertCardProcess(splitBill);
                if (errorMsg != null) {
                    throw new KDBizException(errorMsg);
                }

            }
        }

        this.profitCenterProcess(dataEntities);
    }

    /**
     * Gives each new after-split row without a profit center one, taken first from its cost center
     * and otherwise from the org-level mapping. Source-card rows, rows that already hold a profit
     * center, and bills whose org has not enabled profit centers are left unchanged.
     */
    private void profitCenterProcess(DynamicObject[] dataEntities) {
        Set<Long> orgIds = Arrays.stream(dataEntities).map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        // One batch lookup covers all distinct orgs instead of one call per bill.
        Map<Long, Boolean> orgId2IsOpenResult = FaProfitCenterUtils.batchCheckOrgOpenProfitCenter(orgIds);

        Map<Long, DynamicObject> costCenterId2ProfitCenter = this.getCostCenterId2ProfitCenter(dataEntities, orgId2IsOpenResult);

        Map<Long, DynamicObject> orgIdMappingProfitCenterMap = null;
        for (DynamicObject dataEntity : dataEntities) {
            long orgId = dataEntity.getLong(Fa.id("org"));
            Boolean isOpenProfitCenter = orgId2IsOpenResult.get(orgId);
            if (!isOpenProfitCenter) {
                continue;
            }
            // 查找拆分后资产
            DynamicObjectCollection befSplitEntities = dataEntity.getDynamicObjectCollection("assetsplitentry");
            for (DynamicObject befSplitEntity : befSplitEntities) {
                DynamicObjectCollection aftSplitEntities = befSplitEntity.getDynamicObjectCollection("subassetsplitentry");
                for (DynamicObject aftSplitEntity : aftSplitEntities) {
                    if (aftSplitEntity.getBoolean("issourcecard")) {
                        continue;
                    }
                    // 已经存在利润中心跳过
                    DynamicObject aftProfitCenter = aftSplitEntity.getDynamicObject("aft_profitcenter");
                    if (aftProfitCenter != null) {
                        continue;
                    }
                    DynamicObject aftCostCenter = aftSplitEntity.getDynamicObject("aft_costcentrer");
                    DynamicObject profitCenter = null;
                    if (aftCostCenter != null) {
                        long costCenterId = aftCostCenter.getLong("id");
                        profitCenter = costCenterId2ProfitCenter.get(costCenterId);
                    }

                    if (profitCenter == null) {
                        // The org mapping is fetched at most once, for all orgs together, and only
                        // when some row finds no profit center through its cost center.
                        if (orgIdMappingProfitCenterMap == null) {
                            orgIdMappingProfitCenterMap = FaProfitCenterUtils.batchGetProfitCenterMapping4OrgIds(orgIds);
                        }
                        profitCenter = orgIdMappingProfitCenterMap.get(orgId);
                    }
                    if (profitCenter != null) {
                        // Both the reference object and its id field are set.
                        aftSplitEntity.set("aft_profitcenter", profitCenter);
                        aftSplitEntity.set(Fa.id("aft_profitcenter"), profitCenter.getPkValue());
                    }
                }
            }
        }
    }

    /**
     * 获取成本中心对应利润中心
     * @param dataEntities
     * @param orgId2IsOpenResult
     * @return
     */
    private Map<Long, DynamicObject> getCostCenterId2ProfitCenter(DynamicObject[] dataEntities, Map<Long, Boolean> orgId2IsOpenResult) {
        Map<Long, DynamicObject> costCenterId2ProfitCenter = new HashMap<>(FaUtils.getInitialCapacity43(8));
        for (DynamicObject dataEntity : dataEntities) {
            long orgId = dataEntity.getLong(Fa.id("org"));
            Boolean isOpenProfitCenter = orgId2IsOpenResult.get(orgId);
            if (!isOpenProfitCenter) {
                continue;
            }
            // 查找拆分后资产
            DynamicObjectCollection befSplitEntities = dataEntity.getDynamicObjectCollection("assetsplitentry");
            for (DynamicObject befSplitEntity : befSplitEntities) {
                DynamicObjectCollection aftSplitEntities = befSplitEntity.getDynamicObjectCollection("subassetsplitentry");
                for (DynamicObject aftSplitEntity : aftSplitEntities) {
                    if (aftSplitEntity.getBoolean("issourcecard")) {
                        continue;
                    }
                    // 已经存在利润中心跳过
                    DynamicObject aftProfitCenter = aftSplitEntity.getDynamicObject("aft_profitcenter");
                    if (aftProfitCenter != null) {
                        continue;
                    }
                    DynamicObject aftCostCenter = aftSplitEntity.getDynamicObject("aft_costcentrer");
                    if (aftCostCenter != null && !costCenterId2ProfitCenter.containsKey(aftCostCenter.getLong("id"))) {
                        costCenterId2ProfitCenter.put(aftCostCenter.getLong("id"), aftCostCenter.getDynamicObject("profitcenter"));
                    }
                }
            }
        }
        return costCenterId2ProfitCenter;
    }
}
