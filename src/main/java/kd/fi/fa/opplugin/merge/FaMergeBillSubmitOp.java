/*
 * Submit operation for merge bills. It inherits all save validators and transaction steps, and
 * adds period-close, migration, merge-date and related-bill validators. After the save steps, it
 * sets the bill's voucher flag to A or B based on the asset categories and profit centers of the
 * merged cards.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaMigrateDateValidator;
import kd.fi.fa.opplugin.validator.AddBizBookClosePeriodValidator;

/**
 * 提交操作
 */
public class FaMergeBillSubmitOp extends FaMergeBillSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The parent's validators are registered first, so submit enforces every save check before
        // the extra ones below.
        super.onAddValidators(e);

        // 账簿关账期间校验
        e.addValidator(new AddBizBookClosePeriodValidator("org", ""));

        // 迁移数据校验
        e.addValidator(new FaMigrateDateValidator());
        // 合并日期校验
        e.addValidator(new FaMergeBillMergeDateValidator());
        // 减值单校验
        e.addValidator(new FaMergeBillDevalueValidator());
        // 变动单校验
        e.addValidator(new FaMergeBillChangeValidator());
        // 折旧调整单校验
        e.addValidator(new FaMergeBillDepreAdjustValidator());
        // 拆分卡片校验
        e.addValidator(new FaMergeBillSplitCardValidator());
        // 减值政策校验
        e.addValidator(new FaMergeBillDevaluePolicyValidator());
        // 清理单校验
        e.addValidator(new FaMergeBillClearValidator());

        // 实物单据重新开始校验
        e.addValidator(new FaMergeBillReStartRealBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (isTaxDepre) {
            return;
        }
        // The parent step repeats the isTaxDepre check and performs the card status, period and
        // field updates. The voucher flag is set only after those complete.
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();

        // 设置凭证标识
        updateVoucherFlag(bills);
    }

    /**
     * 设置单据上的凭证标识
     * 若转入转出资产同时满足：
     * 1) 转入转出资产类别相同
     * 2) 转入转出利润中心相同
     * 则为A，否则为B。
     *
     * @param bills 合并单据数组
     */
    private void updateVoucherFlag(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String voucherFlag = getVoucherFlag(bill);
            bill.set("voucherflag", voucherFlag);
        }
    }

    /**
     * Compares the target card's asset category with every outbound card's category. It also
     * compares each inbound entry's financial card profit center with the profit centers of that
     * entry's outbound financial cards. The first mismatch returns B. Example: target category 10
     * with outbound categories 10 and 12 gives B, and a bill with no outbound entries gives A.
     */
    private String getVoucherFlag(DynamicObject bill) {
        DynamicObject inRealCard = bill.getDynamicObject("realcard");
        long inAssetCatId = inRealCard.getLong(Fa.id("assetcat"));
        DynamicObjectCollection inEntryEntity = bill.getDynamicObjectCollection("inentryentity");
        for (DynamicObject inEntry : inEntryEntity) {
            DynamicObject inFinCard = inEntry.getDynamicObject("infincard");
            long inProfitCenterId = inFinCard.getLong(Fa.id("profitcenter"));
            DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
            for (DynamicObject outEntry : outEntryEntity) {
                long outAssetCatId = outEntry.getDynamicObject("outrealcard").getLong(Fa.id("assetcat"));
                long outProfitCenterId = outEntry.getDynamicObject("outfincard").getLong(Fa.id("profitcenter"));
                if (inAssetCatId != outAssetCatId || inProfitCenterId != outProfitCenterId) {
                    return "B";
                }
            }
        }
        return "A";
    }
}
