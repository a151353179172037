/*
 * Validates and prepares asset split bills (fa_assetsplitbill) on save. Each before-split row in
 * assetsplitentry holds its after-split rows in subassetsplitentry. onPreparePropertys loads every
 * field of both entries, plus some fields of the before-split card, which the recalculation reads.
 * Inside the transaction the stored bills first get a READY to SPLIT status call. Each incoming
 * bill then has its net values, change values and, when the after values add up to the before
 * value, its proportional quantities recomputed, followed by a SPLIT to READY status call.
 * After-entry fields are filled last, once every bill is done.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.validator.SourceFlagDataAssetValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;
import kd.fi.fa.opplugin.FaBizBaseValidator;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.opplugin.validator.FaDayDepreValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;
import kd.fi.fa.utils.FaOpUtils;

public class FaSplitCardBillSaveOp extends AbstractBizCtrOperationServicePlugIn {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The submit operation extends this class and appends its own validators after these, so
        // every check registered here also runs on submit.
        e.addValidator(new FaExitTaxEntriesValidator());
        e.addValidator(new FaBizBaseValidator());
        e.addValidator(new FaSplitBillDataChangeValidator());
        e.addValidator(new FaSourceFlagValidator("assetsplitentry", "realcard"));
        e.addValidator(new FaSplitCardBillDevalueValidator());
        e.addValidator(new FaSplitCardBillMergeValidator());
        e.addValidator(new SourceFlagDataAssetValidator("assetsplitentry", "split_realcard", "realcard"));
        e.addValidator(new FaSplitCardBillManualCodeValidator());
        e.addValidator(new FaChangeApplyValidator());
        e.addValidator(new FaDayDepreValidator());
        e.addValidator(new FaSplitCardBillDepreRuleValidator());

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Keys added here decide which fields are loaded onto the bills this operation handles,
        // including the entry fields read later by processSplitBillCalc and aftOriginalAmountCalc.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("splittype");
        fieldKeys.add("splitdate");
        fieldKeys.add("splitperiod");
        fieldKeys.add("split_realcard");
        fieldKeys.add("ismanualcode");
        fieldKeys.add("isautocarry");
        fieldKeys.add(Fa.dot("split_realcard", "mergedcard"));

        /**
         * 拆分前字段拼装
         */
        fieldKeys.add("assetsplitentry");
        // Every property of the before-split entry is added by name from the metadata, so a field
        // added to that entry is loaded without editing this list.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_assetsplitbill");
        EntryProp befEntryProp = (EntryProp)dataEntityType.getProperties().get("assetsplitentry");
        DataEntityPropertyCollection befProps = befEntryProp.getDynamicCollectionItemPropertyType().getProperties();
        for (IDataEntityProperty befProp : befProps) {
            fieldKeys.add(befProp.getName());
        }

        /**
         * 拆分后字段拼装
         */
        EntryProp aftEntryProp = (EntryProp)befProps.get("subassetsplitentry");
        // The after-split entry is nested inside the before-split entry, so its property set is
        // reached through the property of that name in befProps rather than from the bill type.
        DataEntityPropertyCollection aftProps = aftEntryProp.getDynamicCollectionItemPropertyType().getProperties();
        for (IDataEntityProperty aftProp : aftProps) {
            fieldKeys.add(aftProp.getName());
        }

        // The loops above add only the entries' own property names, so fields of the referenced
        // before-split card are added as nested paths built by Fa.dot.
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard", "capitdate"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard", "depremethod"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard", "preusingamount"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard", "workloadunit"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard", "currency"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard", "assetbook"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard", "assetcat"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard", "isdepre"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard", "adddeprerule"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard", "netresidualvalrate"));

    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // When isTaxDepre is set, all save processing is skipped, including the parent class's
        // transaction work.
        if (isTaxDepre) {
            return;
        }
        super.beginOperationTransaction(e);
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "assetsplitentry", "realcard");

        /**
         * 更新业务状态
         * 就绪->拆分中
         */
        DynamicObject[] bills = e.getDataEntities();
        // The stored versions are loaded by primary key before any recalculation. The READY to
        // SPLIT call therefore works on what was last saved, while the SPLIT to READY call below
        // works on the incoming bills.
        Object[] pkArray = Stream.of(bills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] oldBills =
            BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("fa_assetsplitbill"));
        for (DynamicObject oldBill : oldBills) {
            FaModiRealStatsUtils.update_splitbill_bizStatus(oldBill, BizStatusEnum.READY, BizStatusEnum.SPLIT);
        }

        /**
         * 数据处理
         */
        for (DynamicObject bill : bills) {
            processSplitBillCalc(bill);
            /**
             * 调整业务状态：拆分中->就绪
             */
            FaModiRealStatsUtils.update_splitbill_bizStatus(bill, BizStatusEnum.SPLIT, BizStatusEnum.READY);
        }

        for (DynamicObject bill : bills) {
            // After-entry fields are filled in a separate pass, only after every bill has been
            // recalculated and had its status reset.
            FaSplitCardBillFieldFillUtils.processAftEntryFields(bill);
        }

    }

    /**
     * 保存时精度和占比计算
     *
     * @param bill
     */
    private void processSplitBillCalc(DynamicObject bill) {
        // Each before-split row is handled on its own, and its after-split rows are compared only
        // against that row's before values. An empty after-split entry yields a zero sum.
        DynamicObjectCollection befSplitEntry = bill.getDynamicObjectCollection("assetsplitentry");
        for (DynamicObject befSplit : befSplitEntry) {
            /**
             * 原值余额
             * 累计折旧
             * 累计减值准备
             */
            BigDecimal befOriginalVal = befSplit.getBigDecimal("bef_originalval");
            BigDecimal befAccumDepre = befSplit.getBigDecimal("bef_accumdepre");
            BigDecimal befDecVal = befSplit.getBigDecimal("bef_decval");
            /**
             * 拆分后原值之和
             * 拆分后原值数量之和
             */
            DynamicObjectCollection aftSplitEntry = befSplit.getDynamicObjectCollection("subassetsplitentry");
            BigDecimal aftOriginalValSum = BigDecimal.ZERO;
            BigDecimal aftOriginalAmountSum = BigDecimal.ZERO;
            for (DynamicObject aftSplit : aftSplitEntry) {
                /**
                 * 拆分后原值
                 * 拆分后累计折旧
                 * 拆分后累计减值准备
                 */
                BigDecimal originalVal = aftSplit.getBigDecimal("aft_originalval") == null ? BigDecimal.ZERO
                    : aftSplit.getBigDecimal("aft_originalval");
                aftOriginalValSum = aftOriginalValSum.add(originalVal);

                BigDecimal accumDep = aftSplit.getBigDecimal("aft_accumdepre") == null ? BigDecimal.ZERO
                    : aftSplit.getBigDecimal("aft_accumdepre");
                BigDecimal decVal = aftSplit.getBigDecimal("aft_decval") == null ? BigDecimal.ZERO :
                    aftSplit.getBigDecimal("aft_decval");
                // Net worth leaves out the impairment, while net amount subtracts it. Original
                // 1000, depreciation 300 and impairment 50 give 700 and 650.
                aftSplit.set("aft_networth", originalVal.subtract(accumDep));
                BigDecimal netAmount = originalVal.subtract(accumDep).subtract(decVal);
                aftSplit.set("aft_netamount", netAmount);

                /**
                 * 1.源卡片：变化值为拆分后与拆分前的差额
                 */
                if (aftSplit.getBoolean("issourcecard")) {
                    // A source card records the difference from the before values, and a new card
                    // records its full values. With a before original value of 1000, a source card
                    // kept at 600 gets -400 and a new card of 400 gets +400, so the changes cancel
                    // when the split is complete.
                    aftSplit.set("aft_monthorigvalchg", originalVal.subtract(befOriginalVal));
                    aftSplit.set("aft_yearorigvalchg", originalVal.subtract(befOriginalVal));
                    aftSplit.set("aft_monthaccumdeprechg", accumDep.subtract(befAccumDepre));
                    aftSplit.set("aft_monthdeprechg", decVal.subtract(befDecVal));
                } else {
                    /**
                     * 2.新生成卡片：拆分后的值全部计入变化值
                     */
                    aftSplit.set("aft_monthorigvalchg", originalVal);
                    aftSplit.set("aft_yearorigvalchg", originalVal);
                    aftSplit.set("aft_monthaccumdeprechg", accumDep);
                    aftSplit.set("aft_monthdeprechg", decVal);
                }

                aftOriginalAmountSum = aftOriginalAmountSum.add(aftSplit.getBigDecimal("aft_originalamount"));
            }
            /**
             * 以拆分后原值为基准，重新计算实物数量
             * 尾差余额计算
             */
            if (aftOriginalValSum.compareTo(befOriginalVal) == 0) {
                aftOriginalAmountCalc(befSplit);
            }
        }
    }

    /**
     * Splits the before-split quantity across the after-split rows in proportion to their original
     * values. Each share is rounded to the currency's amtprecision, or to 15 places when the
     * cached currency is not found, and the last row takes the remainder so the quantities add up
     * exactly.
     */
    private void aftOriginalAmountCalc(DynamicObject befSplit) {
        /**
         * 拆分前数量 bef_originalamount
         */
        BigDecimal originalAmount = befSplit.getBigDecimal("bef_originalamount");
        /**
         * 金额精度
         */
        DynamicObject currency = befSplit.getDynamicObject("bef_fincard").getDynamicObject("currency");
        currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(), currency.getDynamicObjectType());
        int curPrecision = currency == null ? 15 : currency.getInt("amtprecision");
        /**
         * 拆分前原值 bef_originalval
         */
        BigDecimal befOriginalVal = befSplit.getBigDecimal("bef_originalval");

        /**
         * 拆分后原值，aft_originalval
         */
        DynamicObjectCollection aftSplitEntry = befSplit.getDynamicObjectCollection("subassetsplitentry");
        int i = 0;
        int count = aftSplitEntry.size();
        BigDecimal originalAmountSum = BigDecimal.ZERO;
        for (DynamicObject aftSplit : aftSplitEntry) {
            /**
             * 最后一行取剩余值，消除尾差
             */
            if (i == count - 1) {
                // With quantity 10, values 333.33, 333.33 and 333.34 out of 1000, and precision 2,
                // the first two rows get 3.33 each and the last gets 10 - 6.66 = 3.34. A single
                // row gets the whole quantity.
                aftSplitEntry.get(i).set("aft_originalamount", originalAmount.subtract(originalAmountSum));
            } else {
                BigDecimal originalVal = aftSplit.getBigDecimal("aft_originalval");
                BigDecimal originalAmountCalc = getScaleValue(originalAmount, befOriginalVal, originalVal, curPrecision);
                originalAmountSum = originalAmountSum.add(originalAmountCalc);
                aftSplitEntry.get(i).set("aft_originalamount", originalAmountCalc);
            }
            i += 1;
        }
    }

    /**
     * Computes totalOriginalAmount × originalVal / totalOriginalVal at the given scale. A zero
     * total quantity or zero total value returns zero, which also avoids dividing by zero.
     */
    private BigDecimal getScaleValue(BigDecimal totalOriginalAmount, BigDecimal totalOriginalVal, BigDecimal originalVal,
        int precise) {
        if (totalOriginalAmount.compareTo(BigDecimal.ZERO) == 0 || totalOriginalVal.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal rowHalfUpAvg =
            (totalOriginalAmount.multiply(originalVal)).divide(totalOriginalVal, precise, RoundingMode.HALF_UP);

        // The half-up result is replaced by a truncated one when it, multiplied by
        // totalOriginalVal minus one, exceeds the unrounded product. For 10 × 333.33 / 1000, the
        // half-up 3.33 gives 3.33 × 999 = 3326.67, below 3333.3, so 3.33 stays.
        if (rowHalfUpAvg.multiply(totalOriginalVal.subtract(BigDecimal.ONE))
            .compareTo(totalOriginalAmount.multiply(originalVal)) > 0) {
            return ((totalOriginalAmount.multiply(originalVal))).divide(totalOriginalVal, precise, RoundingMode.DOWN);
        }
        return rowHalfUpAvg;
    }

}
