/*
 * Runs the clear bill save operation. It loads the entry and card fields the validators read, and
 * registers validators for tax-exit entries, bill content, adjust-to-biz-date, source flags and
 * change applications. It also values the clear period before the transaction opens. Inside the
 * transaction it links entries to their real cards' master ids and writes the clear business
 * status back, partial or full. Then, per bill, it resets residual and net clear values, copies
 * profit centers from the financial card and fills depreciation rules. resetValueClearBill is also
 * called by the submit operation.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.opplugin.clear.FaClearBillFieldFillUtils;
import kd.fi.fa.opplugin.clear.FaClearBillOpUtils;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * @description：保存单据业务操作类
 */
public class FaClearBillSaveOp extends AbstractBizCtrOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("clearsource");
        fieldKeys.add("cleardate");
        fieldKeys.add("fincard");
        fieldKeys.add("assetvalue");
        fieldKeys.add("detail_entry");
        fieldKeys.add("detail_entry.fincard.period");
        fieldKeys.add("detail_entry.fincard.finaccountdate");
        fieldKeys.add("detail_entry.realcardmasterid");
        fieldKeys.add("detail_entry.deprerule");

        fieldKeys.add("detail_entry.fincard.assetcat");
        fieldKeys.add("detail_entry.fincard.assetbook");
        fieldKeys.add("detail_entry.fincard.capitdate");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验这些对象的分录中“（财务卡片）清理类型”字段值不能为退税
        e.addValidator(new FaExitTaxEntriesValidator());
        // Content checks such as empty entries, asset book status, booking period and business
        // dates are done by FaClearBillSaveValidator.
        e.addValidator(new FaClearBillSaveValidator());
        e.addValidator(new FaClearBillAdjust2BizDateValidator());
        e.addValidator(new FaSourceFlagValidator("detail_entry","realcard"));
        // 期间变更
        e.addValidator(new FaChangeApplyValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Runs before the transaction opens, so the clear period is set on the bills before any of
        // the write-backs below.
        FaClearBillOpUtils.clearPeriodValuation(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Done before the status write-back, which is given the same detail_entry and realcard
        // keys.
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "detail_entry", "realcard");
        FaModiRealStatsUtils.saveUpdate_clearBill_bizStatus(e,"detail_entry","realcard");
        // 回写主表
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Both the partial and full clear statuses are passed; the utility decides which one
            // each bill's cards receive.
            FaModiRealStatsUtils.update_clearBill_partBizStatus(dataEntity, BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL);
        }
        // 重置清理单残值，清理净额
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // These per-bill steps run after the card status write-back, so the values reset here
            // are the ones saved with the bill.
            resetValueClearBill(dataEntity);
            processProfitCenter(dataEntity);
            processDepreRule(dataEntity);
        }
    }

    /**
     *  填充清理单的折旧规则
     */
    private void processDepreRule(DynamicObject dataEntity) {
        // The fill is delegated to FaClearBillFieldFillUtils, which the audit and submit
        // operations also call directly.
        FaClearBillFieldFillUtils.processDepreRule(dataEntity);
    }
    
    /**
     *  清理单分录的利润中心取财务卡片的利润中心
     */
    private void processProfitCenter(DynamicObject dataEntity){
        // Copies each entry's profit center from its financial card, setting both the object and
        // its id field so the two stay consistent.
        DynamicObjectCollection clearEntry = dataEntity.getDynamicObjectCollection("detail_entry");
        for (DynamicObject entry : clearEntry) {
            DynamicObject finCard = entry.getDynamicObject("fincard");
            // Entries without a financial card keep whatever profit center they already had.
            if(finCard != null){
                entry.set("profitcenter", finCard.getDynamicObject("profitcenter"));
                entry.set(Fa.id("profitcenter"), finCard.getLong(Fa.id("profitcenter")));
            }
        }
    }

    public void resetValueClearBill(DynamicObject clearBill) {
        // Bills from lease partial termination keep their values as entered, because the reset is
        // skipped for that clear source.
        if (FaClearSourceEnum.LEASE_PARTTERMINATION.name().equals(clearBill.getString("clearsource"))) {
            return;
        }
        // A new facade is built for each bill to recompute its residual value and net clear amount
        // before save.
        ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
        // 重置清理单残值，清理净额
        facade.resetBeforeSave(clearBill,false);
    }

}
