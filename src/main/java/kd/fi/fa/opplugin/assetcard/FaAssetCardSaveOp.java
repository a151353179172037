/*
 * Save operation for asset cards: it applies the save rules of FinCardValidator and prepares the
 * financial cards handed in before persisting them together. Number, billno, depreciation
 * department, master id and any missing asset category are copied from the asset card matched by
 * realcard. Net worth, net amount and the estimated residual value are then calculated. The
 * product line validator is registered in addition to the inherited ones.
 */
package kd.fi.fa.opplugin.assetcard;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaProductLineValidator;

public class FaAssetCardSaveOp extends AbstractAssetCardOp {
    private static final Log logger = LogFactory.getLog(FaAssetCardSaveOp.class);

    @Override
    protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
        return FinCardValidator::validateFinCardForSave;
    }

    @Override
    protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {

        if (finCards == null || finCards.length == 0) {
            return;
        }

        // The scale comes from the currencyrate field metadata and is applied to each card's rate
        // at the end of the loop.
        int currencyRateScale = FaUtils.getBigDecimalScaleFromMeta(billEntityType, "currencyrate");
        Map<Long, BigDecimal> netResidualValRateMap = getNetResidualValRate(finCards);
        // Collectors.toMap throws IllegalStateException if two asset cards share an id.
        Map<Long, DynamicObject> realCardIdMap = Arrays.stream(assetCards).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        Map<Long, Boolean> finEntryCalcMap = collectFinCalcInfo(assetCards);

        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            DynamicObject realCard = realCardIdMap.get(realCardId);
            String number = realCard.getString("number");
            finCard.set("number", number);
            finCard.set("billno", realCard.getString("billno"));
            DynamicObject finAssetCat = finCard.getDynamicObject("assetcat");
            // The financial card keeps its own category when one is set; otherwise the asset
            // card's category is copied in. The resolved category's id also feeds the residual
            // value calculation.
            DynamicObject assetCat = finAssetCat != null ? finAssetCat : realCard.getDynamicObject("assetcat");
            if (finAssetCat == null) {
                finCard.set("assetcat", assetCat);
            }
            finCard.set("depredept", realCard.getDynamicObject("headusedept"));
            finCard.set("realcardmasterid", realCard.getLong("masterid"));

            // For organizations with current-period split enabled, the card is marked as original
            // data that needs no depreciation.
            boolean curPeriodSplitEnable = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(Long.valueOf(finCard.getLong(Fa.id("org"))));
            if (curPeriodSplitEnable) {
                finCard.set("isneeddepre", false);
                finCard.set("originaldata", true);
            }
            IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);

            // A zero id aborts the whole operation before anything is saved, because saving
            // happens only after the loop. Both cards are logged as JSON to help trace the data.
            if (finCard.getLong("id") == 0) {
                //不能保存fid为0的初始化财务卡片，请联系管理员检查数据realcardObj:[{}],------------------------ finCardObj:[{}]
                logger.info("不能保存fid为0的初始化财务卡片，请联系管理员检查数据realcardObj:[{}],------------------------ finCardObj:[{}]",
                        SerializationUtils.toJsonString(realCard),
                        SerializationUtils.toJsonString(finCard));
                throw new KDBizException(ResManager.loadKDString("不能保存fid为0的财务卡片，请联系管理员检查数据。",
                        "FaAssetCardSaveOp_0", "fi-fa-opplugin", new Object[0]));
            }
            // 计算预估残值
            calcPreResidualVal(finCard, finEntryCalcMap, realCardId, netResidualValRateMap, assetCat.getLong("id"));
            // 汇率精度处理
            FaUtils.updateScale(finCard, "currencyrate", currencyRateScale);
        }
        SaveServiceHelper.save(finCards);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaProductLineValidator());
    }

}
