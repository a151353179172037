/*
 * Prepares asset financial cards for submit. It loads the fields the validators and calculations
 * read, adds card, depreciated amount, lease push and profit center validators, and fills derived
 * values on each card when the transaction begins. isTaxDepre comes from FinSwitchByIsTaxBook, and
 * when it is set the transaction step changes nothing.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.busypluginswitch.FinSwitchByIsTaxBook;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaProfitCenterValidator;

/**
 * 资产财务卡片提交操作
 */
public class FaFinCardSubmitOp extends FinSwitchByIsTaxBook {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("assetbook");
        fieldKeys.add("org");
        fieldKeys.add("finaccountdate");
        fieldKeys.add("realcard");
        fieldKeys.add("realcard.assetcat");
        fieldKeys.add("originalamount");
        fieldKeys.add("barcode");
        fieldKeys.add("depremethod");
        fieldKeys.add("depremethod.type");
        fieldKeys.add("depredamount");
        fieldKeys.add("originalval");
        fieldKeys.add("preusingamount");
        fieldKeys.add("networth");
        fieldKeys.add("netamount");
        fieldKeys.add("period");
        fieldKeys.add("clearPeriod");
        fieldKeys.add("decVal");
        fieldKeys.add("preResidualVal");
        fieldKeys.add("assetbook");
        fieldKeys.add("assetcat");
        // 本月原值变动和本年原值变动
        fieldKeys.add("monthorigvalchg");
        fieldKeys.add("yearorigvalchg");
        // 累计折旧
        fieldKeys.add("accumdepre");
        fieldKeys.add("bizperiod");
        fieldKeys.add("workloadunit");
        // 实物卡片主数据
        fieldKeys.add("realcardmasterid");
        fieldKeys.add("isneeddepre");
        fieldKeys.add("originaldata");
        // 结束期间
        fieldKeys.add("endperiod");
        // 利润中心
        fieldKeys.add("profitcenter");
        fieldKeys.add("capitdate");
        fieldKeys.add("adddeprerule");
        fieldKeys.add("fincostcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new FaFinCardValidator());

        e.addValidator(new DepredAmountValidator());

        e.addValidator(new LeasePushSubmitFinCardValidator());

        // The profit center check names the org, fincostcenter and profitcenter field keys, so all
        // three must be loaded above.
        e.addValidator(new FaProfitCenterValidator("org", "fincostcenter", "profitcenter", null, true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            BigDecimal originalval = bill.getBigDecimal("originalval");
            // 本月原值变动和本年原值变动
            bill.set("monthorigvalchg", originalval);
            bill.set("yearorigvalchg", originalval);
            // 实物卡片主数据
            DynamicObject realCard = bill.getDynamicObject("realcard");
            Long finRealCardMasterId = bill.getLong("realcardmasterid");
            // Back-fills the master id from the referenced real card only when none is set (null
            // or 0) and a real card is present.
            if (realCard != null && (finRealCardMasterId == null || finRealCardMasterId == 0)) {
                bill.set("realcardmasterid", realCard.getLong("masterid"));
            }

            boolean curPeriodSplitEnable = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(bill.getLong(Fa.id("org")));
            // Unlike save, this flags every card in an org with current-period split enabled, with
            // no check for initial cards.
            if (curPeriodSplitEnable) {
                bill.set("isneeddepre", false);
                bill.set("originaldata", true);
            }

            // 处理自动计算字段
            handleAutoCalFields(bill);
        }

    }

    /**
     * 处理自动计算字段 计算账面净值，计算净额
     *
     * @param finCard 卡片实体
     */
    private void handleAutoCalFields(DynamicObject finCard) {
        IObjWrapper wrapper = buildWrapperObj(finCard);

        //如果账面净值为零，计算账面净值
        BigDecimal netWorth = finCard.getBigDecimal("networth");
        // Zero is treated as not yet calculated. A stored nonzero value is kept, while a card
        // whose real net worth is zero is recalculated.
        if (BigDecimal.ZERO.compareTo(netWorth) == 0) {
            FinCardCalc.setNetWorth(wrapper);
        }
        //如果账面净额为零，计算账面净额
        BigDecimal netAmount = finCard.getBigDecimal("netamount");
        // Checked separately from net worth, so either field can be recalculated without the
        // other.
        if (BigDecimal.ZERO.compareTo(netAmount) == 0) {
            FinCardCalc.setNetAmount(wrapper);
        }
    }

    /**
     * 构建wrapper对象
     *
     * @param finCard 财务卡片实体
     * @return IObjWrapper
     */
    private IObjWrapper buildWrapperObj(DynamicObject finCard) {
        return new DynamicObjectWrapper(finCard);
    }

}
