/*
 * Prepares clear bills (fa_clearbill). resetBeforeSave recomputes each detail row in place.
 * generateClearBillByPartTermination builds a one-row bill from a lease partial termination and
 * saves it through the save operation, taking its amounts as given from the termination bill. The
 * static nvl reads a missing amount as zero in both.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.constants.FaClearSourceEnum;

/**
 * 清理单（fa_clearbill）的生成与保存前重算。
 */
public class ClearBillGenerateFacade {

    /**
     * 重置清理单分录的清理净额：清理原值 - 累计折旧 - 减值准备；
     * 未填预计残值时 (keepResidual 为 false) 预计残值按卡片预计残值乘清理比例重算。
     */
    public void resetBeforeSave(DynamicObject clearBill, boolean keepResidual) {
        for (DynamicObject row : clearBill.getDynamicObjectCollection("detail_entry")) {
            // With nvl, a row with no amounts gets a net amount of 0 instead of failing.
            BigDecimal assetValue = nvl(row.getBigDecimal("assetvalue"));
            BigDecimal addupDepre = nvl(row.getBigDecimal("addupdepre"));
            BigDecimal decVal = nvl(row.getBigDecimal("decval"));
            // Example: value 1000, depreciation 300 and impairment 50 give a net amount of 650.
            row.set("netamount", assetValue.subtract(addupDepre).subtract(decVal));
            DynamicObject finCard = row.getDynamicObject("fincard");
            // When keepResidual is true, or the row has no financial card, the row keeps its
            // residual value and only the net amount changes.
            if (keepResidual || finCard == null) {
                continue;
            }
            BigDecimal assetQty = nvl(row.getBigDecimal("assetqty"));
            BigDecimal clearQty = nvl(row.getBigDecimal("clearqty"));
            BigDecimal cardResidual = nvl(finCard.getBigDecimal("preresidualval"));
            // A zero held quantity, or clearing as much as or more than is held, takes the whole
            // card residual; otherwise the residual is prorated by the cleared share, to 10
            // places.
            BigDecimal residual = assetQty.signum() == 0 || clearQty.compareTo(assetQty) >= 0 ? cardResidual
                : cardResidual.multiply(clearQty).divide(assetQty, 10, BigDecimal.ROUND_HALF_UP);
            // Example: residual 100, held 3, clearing 1 gives 33.3333333333, rounded half-up to
            // 33.33.
            row.set("preresidualval", residual.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * 由租赁部分终止单生成清理单：清理合同生成的实物卡片，清理金额取终止单的清理结果，
     * 来源为 LEASE_PARTTERMINATION，经清理单保存操作保存。
     */
    public void generateClearBillByPartTermination(DynamicObject partTerBill) {
        // The termination bill must name a lease contract; its id finds the contract's real card
        // through srcbillid.
        long contractId = partTerBill.getDynamicObject("leasecontract").getLong("id");
        QFilter cardFilter = new QFilter("srcbillid", "=", contractId);
        cardFilter.and("isbak", "=", "0");
        DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "id,assetamount", cardFilter.toArray());
        if (realCard == null) {
            throw new KDBizException("No real card of lease contract " + contractId);
        }
        // The financial card is the one with endperiod 99999999999, the value
        // FaSplitBillAndCardHelper gives new cards; if none is found, the row gets no financial
        // card and no depreciation use.
        DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", "id",
            new QFilter[] {new QFilter("realcard", "=", realCard.getLong("id")), new QFilter("endperiod", "=", 99999999999L)});

        DynamicObject clearBill = BusinessDataServiceHelper.newDynamicObject("fa_clearbill");
        clearBill.set("org", partTerBill.get("acctorg"));
        clearBill.set("cleardate", partTerBill.getDate("effectivedate"));
        clearBill.set("clearsource", FaClearSourceEnum.LEASE_PARTTERMINATION.name());
        clearBill.set("srcbill", partTerBill.getPkValue());
        clearBill.set("changemode", partTerBill.get("changemode"));
        DynamicObjectCollection rows = clearBill.getDynamicObjectCollection("detail_entry");
        DynamicObject row = rows.addNew();
        // The query returned only id and quantity, so the card is loaded in full before it is set
        // on the row.
        row.set("realcard", BusinessDataServiceHelper.loadSingle(realCard.getLong("id"), "fa_card_real"));
        if (finCard != null) {
            row.set("fincard", BusinessDataServiceHelper.loadSingle(finCard.getLong("id"), "fa_card_fin"));
            row.set("depreuse", row.getDynamicObject("fincard").get("depreuse"));
        }
        row.set("bizdate", partTerBill.getDate("effectivedate"));
        // The held quantity is the real card's assetamount, the figure resetBeforeSave uses to
        // prorate the residual.
        row.set("assetqty", realCard.getBigDecimal("assetamount"));
        row.set("clearqty", partTerBill.getBigDecimal("clearqty"));
        row.set("assetvalue", partTerBill.getBigDecimal("clrassetvalue"));
        row.set("addupdepre", partTerBill.getBigDecimal("clraddupdepre"));
        row.set("decval", partTerBill.getBigDecimal("clrdecval"));
        // All amounts are taken from the termination bill's clear results and are not recomputed
        // here.
        row.set("netamount", partTerBill.getBigDecimal("clrnetamount"));
        row.set("preresidualval", partTerBill.getBigDecimal("clrpreresidualval"));

        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreSourceFlagValidate", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_clearbill", new Object[] {clearBill}, option);
        if (!result.isSuccess()) {
            // A failed save throws with the operation's message, or with all its error details
            // when it gives no message.
            throw new KDBizException(result.getMessage() != null ? result.getMessage() : result.getAllErrorInfo().toString());
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
