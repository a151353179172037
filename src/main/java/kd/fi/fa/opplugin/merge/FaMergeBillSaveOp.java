/*
 * Save operation for merge bills. It declares the fields the operation loads and registers the
 * validators that must pass. Inside the transaction it then updates card business statuses, the
 * merge period, calculated fields and residual rates before the bill is written. The submit
 * operation extends this class, so all of this also runs on submit.
 */
package kd.fi.fa.opplugin.merge;

import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;
import kd.fi.fa.opplugin.FaBizBaseValidator;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.opplugin.validator.FaDayDepreValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;

/**
 * 保存插件。
 */
public class FaMergeBillSaveOp extends AbstractBizCtrOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Only the listed properties are loaded for the operation, so every field read by the
        // validators and the transaction step must be added here. The nested
        // infincard.netresidualvalrate and outfincard.netresidualvalrate keys supply the fallback
        // rate used by FaMergeBillFieldFillUtils.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("type");
        fieldKeys.add("voucherflag");
        fieldKeys.add(Fa.dot("mergeperiod", "enddate"));

        fieldKeys.add(Fa.dot("inentryentity", "inrealcard"));
        fieldKeys.add(Fa.dot("inentryentity", "infincard"));
        fieldKeys.add(Fa.dot("inentryentity", "inoriginalval"));
        fieldKeys.add(Fa.dot("inentryentity", "inpreresidualval"));
        fieldKeys.add(Fa.dot("inentryentity", "indecval"));
        fieldKeys.add(Fa.dot("inentryentity", "incompfieldsv"));
        fieldKeys.add(Fa.dot("inentryentity", "inrealcardmasterid"));
        fieldKeys.add(Fa.dot("inentryentity", "indepreuse"));
        fieldKeys.add(Fa.dot("inentryentity", "innetresidualvalrate"));
        fieldKeys.add(Fa.dot("inentryentity", "infincard.netresidualvalrate"));

        fieldKeys.add(Fa.dot("outentryentity", "outrealcard"));
        fieldKeys.add(Fa.dot("outentryentity", "outfincard"));
        fieldKeys.add(Fa.dot("outentryentity", "outnetresidualvalrate"));
        fieldKeys.add(Fa.dot("outentryentity", "outfincard.netresidualvalrate"));
        fieldKeys.add(Fa.dot("outentryentity", "OUTREALCARDMASTERID"));
        fieldKeys.add(Fa.dot("outentryentity", "outcompfieldsv"));

        fieldKeys.add("createtime");
        fieldKeys.add("modifytime");
        fieldKeys.add("auditdate");
        fieldKeys.add("realcard");
        fieldKeys.add("org");
        fieldKeys.add("mergedate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new FaExitTaxEntriesValidator());

        e.addValidator(new FaBizBaseValidator());

        // Inline validator. When isTaxDepre4Busy reports true for these entities, it adds no
        // errors. Otherwise a bill fails when FaBizUtils.checkOrgBookCurPeriodEqual returns a
        // non-null message for its org, and that message becomes the error text.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 校验组织下各账簿当前期间是否一致
                Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
                if (isTaxDepre) {
                    return;
                }
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject mergeBill = dataEntity.getDataEntity();
                    long orgId = mergeBill.getLong(Fa.id("org"));
                    String msg = FaBizUtils.checkOrgBookCurPeriodEqual(orgId);
                    if (msg != null) {
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
        });

        e.addValidator(new FaMergeBillSaveValidator());

        e.addValidator(new FaChangeApplyValidator());
        e.addValidator(new FaDayDepreValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The isTaxDepre flag comes from the parent class. When it is set, none of the status,
        // period or field updates below run.
        if (isTaxDepre) {
            return;
        }
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        Object[] pkArray = Stream.of(bills).map(DataEntityBase::getPkValue).toArray(Object[]::new);
        // Loads the stored copies of the bills by primary key, so the status update can work on
        // the card set as it was before this save.
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("fa_mergebill"));
        for (DynamicObject oldBill: oldBills) {
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(oldBill, BizStatusEnum.READY, BizStatusEnum.MERGING);
        }
        // Stored bills are handled before the incoming ones, so a card present in both versions
        // ends with the status applied by this second pass.
        for (DynamicObject bill : bills) {
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(bill, BizStatusEnum.MERGING, BizStatusEnum.READY);
        }
        // 更新合并期间
        FaMergeBillUtils.updateMergePeriod(bills);
        // 保存时处理计算项字段
        for (DynamicObject bill : bills) {
            FaMergeBillUtils.processMergeBillCompField(bill);
        }
        // 合并单残值率（转入/转出分录）为空或为0时，从对应财务卡片带出净残值率。
        for (DynamicObject bill : bills) {
            // Runs on the in-memory bills inside the transaction, so the filled rates are written
            // together with the rest of the save.
            FaMergeBillFieldFillUtils.processResidualRate(bill);
        }
    }
}
