/*
 * Runs the submit step for lease change bills and lease part-termination bills, which both use
 * this plugin. A validator is built from the contract as it will look after the change. Inside the
 * transaction the bill's backup contract is updated, then the backup and original contracts are
 * loaded once into a shared id map. Bills that affect the payment plan regenerate that plan and
 * recompute the contract total on those loaded copies. All loaded contracts are saved together at
 * the end, and process-control locking is configured per entity type.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.partter.LeasePartTerCalculator;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

/**
 * @Description 租赁变更 提交
 */
public class FaLeaseChangeBillSubmitOp extends AbstractPcLockOperationServicePlugIn {

    /**
     * Adds the fields that the validator and transaction logic read, including the clearing-result
     * and lease-debt amounts; a field left out here is not available on the bills handed to this
     * plugin.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("leasecontract");
        fieldKeys.add("effectivedate");
        fieldKeys.add("changeitems");
        fieldKeys.add("changebakcontract");
        fieldKeys.add("amortizationdate");
        fieldKeys.add("amortizationperiod");
        fieldKeys.add("proportion");    //分配比例
        // 清理结果
        fieldKeys.add("clrassetvalue");    //清理固定资产原值
        fieldKeys.add("clraddupdepre");    //清理累计折旧
        fieldKeys.add("clrdecval");    //清理固定资产减值准备
        fieldKeys.add("clrnetamount");    //清理固定资产合计金额
        fieldKeys.add("clrpreresidualval");    //清理预估残值
        //租赁债务
        fieldKeys.add("leasedebtorigin");    //租赁负债科目
        fieldKeys.add("leasedebtpresent");    //租赁负债（科目余额）
        fieldKeys.add("noconfirmfincost");    //未确认融资费用（科目余额）
        fieldKeys.add("leasedebtoriginbal");    //租赁负债原值
        fieldKeys.add("leasedebtpresentbal");    //租赁负债现值
        fieldKeys.add("noconfirmfincostbal");    //未确认融资费用余额
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        //获取变更后的租赁合同信息
        DynamicObject aftContract = LeaseChangeUtil.getAftContractForValidate(this.getOption(), e);
        // The validator gets the post-change contract, so its checks run against the values the
        // change will produce rather than the current contract.
        e.addValidator(new FaLeaseChangeBillSubmitValidator().buildAftContract(aftContract));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The base class hook runs first, before any contract is touched.
        super.beginOperationTransaction(e);
        // The entity type is read from the first bill only, so a batch must hold at least one bill
        // and is treated as a single type.
        String entityType = e.getDataEntities()[0].getDataEntityType().getName();
        boolean isPartTer = "fa_lease_part_ter".equals(entityType);
        if (isPartTer) {
            //设置摊销起始日期
            LeaseChangeUtil.setAmortizationDate(e.getDataEntities(), true);
        }
        //更新固定资产租赁租赁变更备份合同
        LeaseChangeUtil.updateChangeBakContract(this.getOption(), e, isPartTer);

        //获取所有的租赁变更备份合同和租赁合同
        Map<Long, DynamicObject> changeBakContractMap = getAllChangeBakContract(e.getDataEntities());
        for (DynamicObject bill : e.getDataEntities()) {
            if (LeaseChangeUtil.isEffectPayPlan(bill)) {
                //变更后的合同变更备份
                DynamicObject changeBakContract = bill.getDynamicObject("changebakcontract");
                // The bill's reference is replaced by the instance from the map, so the plan and
                // amount edits land on the objects that are saved at the end of the method.
                changeBakContract = changeBakContractMap.get(changeBakContract.getLong("id"));
                //原始的租赁合同
                DynamicObject oriContract = bill.getDynamicObject("leasecontract");
                // The original contract comes from the same map, because both kinds of contract
                // were loaded as fa_lease_contract.
                oriContract = changeBakContractMap.get(oriContract.getLong("id"));

                //生成付款计划
                LeaseUtil.generatePayPlan4Chg(changeBakContract, oriContract);
                //重算合同总金额
                LeaseUtil.calLeaseContractAmount4Submit(changeBakContract);
            }

            if (isPartTer) {
                // Part-termination bills are checked on every bill, whether or not the payment
                // plan changed.
                LeasePartTerCalculator.checkTerInfo(bill);
            }
            //更新核算组织
            LeaseChangeUtil.updateAcctOrg(bill);
        }
        // One save covers every loaded contract, including those that were loaded but not edited.
        SaveServiceHelper.save(changeBakContractMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * Collects two ids per bill, the backup contract and the original contract, and loads them in
     * one call; for example, bills with backup 11 and contract 5 and with backup 12 and contract 6
     * produce a map keyed by 11, 5, 12 and 6.
     */
    private Map<Long, DynamicObject> getAllChangeBakContract(DynamicObject[] bills) {
        List<Long> changeBakContractIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            //获取当前变更的租赁合同
            DynamicObject changeBakContract = bill.getDynamicObject("changebakcontract");
            changeBakContractIds.add(changeBakContract.getLong("id"));
            //租赁合同
            DynamicObject oriContract = bill.getDynamicObject("leasecontract");
            changeBakContractIds.add(oriContract.getLong("id"));
        }

        //加载所有合同
        DynamicObject[] changeBakContractArr = BusinessDataServiceHelper
            .load(changeBakContractIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        return Arrays.stream(changeBakContractArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
    }

    /**
     * Registers the lock configuration for the bill type; any other type registers none.
     */
    protected void setPcLockCofig() {
        String name = billEntityType.getName();
        if ("fa_lease_change_bill".equals(name)) {
            super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
        } else if ("fa_lease_part_ter".equals(name)) {
            super.pcLockCofigBillNoList.add("FA_LEASE_PART_TER_CONFIG_01");
        }
    }
}
