/*
 * Runs the clear bill submit operation, repeating most save-time work with a stricter set of
 * validators. It loads every field of the bill entity. It registers validators for tax-exit
 * entries, migration dates, submit content, adjust-to-biz-date, comp fields, source flags and
 * change applications. Before the transaction it refreshes real card master ids, values the clear
 * period and resets residual and net values through FaClearBillSaveOp. Inside the transaction it
 * writes the clear status back to the cards and fills depreciation rules. With the tax
 * depreciation switch on, both transaction steps return without this work.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.opplugin.clear.FaClearBillFieldFillUtils;
import kd.fi.fa.opplugin.clear.FaClearBillOpUtils;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * @description：提交单据业务操作类
 *
 */
public class FaClearBillSubmitOp extends AbstractBizCtrOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("clearsource");
        fieldKeys.add("detail_entry.fincard.period");
        fieldKeys.add("detail_entry.fincard.finaccountdate");
        fieldKeys.add("detail_entry.fincard.capitdate");
        // Adds every field of the bill entity on top of the financial card fields named above,
        // which are reached through detail_entry.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验这些对象的分录中“（财务卡片）清理类型”字段值不能为退税
        e.addValidator(new FaExitTaxEntriesValidator());
        // 资产迁移校验
        e.addValidator(new FaMigrateDateValidator());
        e.addValidator(new FaClearBillSubmitValidator());

        e.addValidator(new FaClearBillAdjust2BizDateValidator());
        // 校验提交
        e.addValidator(new FaClearBillSubmitCompFieldValidator());
        e.addValidator(new FaSourceFlagValidator("detail_entry","realcard"));
        // 期间变更
        e.addValidator(new FaChangeApplyValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Unlike beginOperationTransaction, the base step has already run here before this tax
        // switch return.
        if (isTaxDepre)
            return;
        // Here master ids are refreshed before the transaction, whereas save refreshes them inside
        // it.
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "detail_entry", "realcard");
        FaClearBillOpUtils.clearPeriodValuation(e);

        // A plain FaClearBillSaveOp instance is created only to call resetValueClearBill, which
        // reads nothing but the bill passed in.
        FaClearBillSaveOp save = new FaClearBillSaveOp();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            save.resetValueClearBill(dataEntity);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (isTaxDepre)
            return;
        super.beginOperationTransaction(e);
        // 回写主表
        FaModiRealStatsUtils.saveUpdate_clearBill_bizStatus(e,"detail_entry","realcard");
        // 回写主表
        for (DynamicObject dataEntity : e.getDataEntities()) {
            FaModiRealStatsUtils.update_clearBill_partBizStatus(dataEntity, BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL);
        }
        // 填充折旧规则为清理单折旧规则
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Rules are filled last, after the status write-back, in the same order as in save.
            FaClearBillFieldFillUtils.processDepreRule(dataEntity);
        }
    }

}
