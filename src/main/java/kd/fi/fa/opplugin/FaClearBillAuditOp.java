/*
 * Runs the clear bill audit operation: it loads the header and detail-entry fields that the later
 * steps read, validates each bill, then inside the transaction fills depreciation rules, runs the
 * shared audit handling and sends a bill message. Validation first checks that the cleardate falls
 * in the current period of the org's asset books. Only when it does, it asks FaClearBillOpUtils
 * whether the selected and current periods hold several summary vouchers, and reports that as a
 * plain message. Both the validator and the transaction step do nothing when the tax depreciation
 * switch is on.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.mq.utils.FaSendMqUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.clear.FaClearBillFieldFillUtils;
import kd.fi.fa.opplugin.clear.FaClearBillOpUtils;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 清理单审核
 *
 */
public class FaClearBillAuditOp extends AbstractBizCtrOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each key requested here is read by the validators or transaction steps below, so
        // removing one can leave those steps without a value they depend on.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("detail_entry");
        fieldKeys.add("fincard");
        fieldKeys.add("depreuse");
        fieldKeys.add("realcard");
        fieldKeys.add("cleardate");
        fieldKeys.add("clearqty");
        fieldKeys.add("isclearall");
        fieldKeys.add("clearperiod");
        fieldKeys.add("detail_entry.assetqty");
        fieldKeys.add("detail_entry.clearqty");// 清理数量
        fieldKeys.add("detail_entry.assetvalue");// 清理原值
        fieldKeys.add("detail_entry.decval");
        fieldKeys.add("detail_entry.preresidualval");// 净值（含预计）
        fieldKeys.add("detail_entry.netamount");// 净额（不含预计）
        fieldKeys.add("detail_entry.compfieldsv");
        fieldKeys.add("detail_entry.realcardmasterid");
        fieldKeys.add("detail_entry.deprerule");

        fieldKeys.add("detail_entry.fincard.assetcat");
        fieldKeys.add("detail_entry.fincard.assetbook");
        fieldKeys.add("detail_entry.fincard.capitdate");

        fieldKeys.add("org");
        fieldKeys.add(Fa.dot("detail_entry","realcard"));
        fieldKeys.add("changemode");
        fieldKeys.add("basecurrency");
        fieldKeys.add("addupdepre");
        fieldKeys.add("clearsource");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // When the tax depreciation switch is on for this batch, the whole validator is
                // skipped and no errors or messages are added.
                Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
                if (isTaxDepre)
                    return;
                // Both maps are created once per validation run and passed into every
                // checkDepreSumVouncher call, so each call sees whatever earlier bills in this
                // batch stored there.
                Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
                Map<String, String> orgIdAndPeriodId2SumHasVouMsg = new HashMap<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // A non-empty result names the books whose current period does not contain the
                    // cleardate; the bill then gets an error and the voucher check is skipped for
                    // it.
                    String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "cleardate");
                    if (!bookNames.isEmpty()) {
                        String msgCaption = ResManager.loadKDString("记账日期不在账簿当前期间", "FaClearBillAuditOp_0", "fi-fa-opplugin",
                            new Object[0]);
                        addErrorMessage(dataEntity, String.format("%s:%s", msgCaption, bookNames));
                    } else {//判断单据选中的期间及当前期间是否有多张总账凭证
                        String msg = FaClearBillOpUtils.checkDepreSumVouncher(orgId2SumMutilVou, dataEntity.getDataEntity(),
                            orgIdAndPeriodId2SumHasVouMsg);
                        if (msg != null) {
                            // Reported with addMessage rather than addErrorMessage, unlike the
                            // date check above.
                            addMessage(dataEntity, msg);
                        }
                    }
                }
            }

        });
        e.addValidator(new FaClearBillAuditCompFieldValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // With the tax depreciation switch on, even the base transaction step is skipped, so
        // nothing below runs.
        if (isTaxDepre)
            return;
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Rules are filled per bill before doOp, so the shared audit handling works on bills
            // that already carry them.
            FaClearBillFieldFillUtils.processDepreRule(dataEntity);
        }
        // 通用的审核下推处理掉
        FaOpUtils.doOp(e, "fa_clearbill");
        // Sent last, after doOp, so the message goes out only after the audit handling has run on
        // these bills.
        FaSendMqUtils.sendBillMq(e.getDataEntities());
    }

}
