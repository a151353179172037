/*
 * Checks that part-termination bills may generate a clear bill: the real card made from the
 * contract must be ready, the bill must be audited, and no clear bill may exist yet. validate runs
 * two batch queries, one for the real cards made from the contracts and one for clear bills
 * already sourced from these bills. It turns them into a map and a set, then checks each bill
 * against them. Errors are added per bill, so a bill can collect several.
 */
package kd.fi.fa.opplugin.lease.parttermination.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;

/**
 * <p>
 * 租赁部分终止单生成清理单校验器
 *
 */
public class FaPartTerminationGenClearValidator extends AbstractValidator {
    @Override
    public void validate() {
        List<Long> billIds = new ArrayList<>(this.dataEntities.length);
        List<Long> contractIds = new ArrayList<>(this.dataEntities.length);
        // 1、收集单据及其合同id，校验单据对应的合同生成的实物卡片业务状态是否为就绪
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject partTerminationBill = entity.getDataEntity();
            // Every bill id is collected, including bills with no contract, so the duplicate-clear
            // check still covers them.
            billIds.add(partTerminationBill.getLong("id"));
            DynamicObject contract = partTerminationBill.getDynamicObject("leasecontract");
            // A missing contract only adds a row error here, and the bill is left out of the card
            // lookup and the card check.
            if (contract == null) {
                String msg = String.format(ResManager.loadKDString("合同数据错误。", "FaPartTermFutureValidator_1",
                    "fi-fa-opplugin", new Object[0]));
                this.addErrorMessage(entity, msg);
            } else {
                contractIds.add(contract.getLong("id"));
            }
        }

        // 当前所有单据对应的合同生成的实物卡片集合
        QFilter realCardQfilter = new QFilter("srcbillid", "in", contractIds);
        realCardQfilter.and("isbak", "=", "0");
        realCardQfilter.and("sourceflag", "in",
            new String[] {SourceFlagEnum.LEASECONTRACT.name(), SourceFlagEnum.INITLEASECONTRACT.name()});
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real",
            "id,srcbillid,bizstatus",
            realCardQfilter.toArray());
        Map<Long, String> contractId2RealBizstatusMap = new HashMap<>(realCards.size());
        // If a contract has several matching cards, the status of the last one returned is kept.
        for (DynamicObject realCard : realCards) {
            contractId2RealBizstatusMap.put(realCard.getLong("srcbillid"),
                realCard.getString("bizstatus"));
        }

        // 校验当前操作的单据对应的合同生成的实物卡片业务状态是否为就绪
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject partTerminationBill = entity.getDataEntity();
            DynamicObject contract = partTerminationBill.getDynamicObject("leasecontract");
            if (contract != null) {
                long contractId = contract.getLong("id");
                String bizstatus = contractId2RealBizstatusMap.get(contractId);
                // A contract with no matching card yields null here, which also fails the READY
                // check, so a missing card is reported the same way as a card that is not ready.
                if (!"READY".equals(bizstatus)) {
                    String msg = String.format(ResManager.loadKDString("单据编号“%1$s”对应合同生成的实物卡片业务状态不是就绪，无法生成清理单。",
                        "FaPartTerminationGenClearValidator_1", "fi-fa-opplugin", new Object[0]),
                        entity.getBillNo());
                    this.addErrorMessage(entity, msg);
                }
            }
        }

        // 2、是否已经生成清理单
        QFilter qFilter = new QFilter("srcbill", "in", billIds);
        qFilter.and("clearsource", "=", FaClearSourceEnum.LEASE_PARTTERMINATION);
        DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill",
            "id,srcbill", qFilter.toArray());
        Set<Long> pushedBillIds = new HashSet<>(clearBills.size());
        for (DynamicObject clearBill : clearBills) {
            pushedBillIds.add(clearBill.getLong("srcbill"));
        }

        // 3、校验当前操作的单据状态是否为已审核、是否已经生成清理单
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject partTerminationBill = entity.getDataEntity();
            // Status C is treated as audited; an unaudited bill gets only this error, since
            // continue skips the duplicate check.
            if (!"C".equals(partTerminationBill.getString("billstatus"))) {
                String msg = ResManager.loadKDString("单据未审核，无法生成清理单。",
                    "FaPartTerminationGenClearValidator_2", "fi-fa-opplugin", new Object[0]);
                this.addErrorMessage(entity, msg);
                continue;
            }
            // Either a clear bill found by the query or a clrpushstatus of C counts as already
            // generated, so either signal alone blocks a second generation.
            if (pushedBillIds.contains(partTerminationBill.getLong("id"))
                || "C".equals(partTerminationBill.getString("clrpushstatus"))) {
                String msg = String.format(ResManager.loadKDString("该单据已生成清理单，无法重复生成。",
                    "FaPartTerminationGenClearValidator_3", "fi-fa-opplugin", new Object[0]));
                this.addErrorMessage(entity, msg);
            }
        }
    }
}
