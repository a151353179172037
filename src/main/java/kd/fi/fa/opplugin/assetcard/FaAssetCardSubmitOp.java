/*
 * Submit operation for asset cards: it applies FinCardValidator's submit rules and adds the
 * depreciated-amount, product line and profit center validators. Each financial card is set to
 * status B and takes its header values from its asset card. Its monthly and yearly original-value
 * change are set to its full original value. Its profit center is filled by the inherited
 * setFinCardProfitCenter, and then all cards are saved in one call.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.DepredAmountValidator;
import kd.fi.fa.opplugin.validator.FaProductLineValidator;

public class FaAssetCardSubmitOp extends AbstractAssetCardOp {

    @Override
    protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
        return FinCardValidator::validateFinCardForSubmit;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new DepredAmountValidator());
        // 产品线校验器
        e.addValidator(new FaProductLineValidator());
        // 利润中心校验器
        e.addValidator(new FaAssetCardProfitCenterValidator());
    }

    @Override
    protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {

        Map<Long, DynamicObject> realCardIdMap = Arrays.stream(assetCards).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        Set<Long> orgIds = Arrays.stream(assetCards).map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        Map<Long, Boolean> orgId2IsOpenResult = FaProfitCenterUtils.batchCheckOrgOpenProfitCenter(orgIds);
        // Holds the same id-keyed data as realCardIdMap; both calls throw IllegalStateException on
        // duplicate asset card ids.
        Map<Long, DynamicObject> realCardId2AssetCard = Arrays.stream(assetCards).
                collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // Resolved once before the loop and passed to every setFinCardProfitCenter call.
        Map<Long, DynamicObject> costCenterId2ProfitCenter = getProfitCenters(orgId2IsOpenResult, realCardId2AssetCard, finCards);
        // Starts as null and is replaced by whatever setFinCardProfitCenter returns, so a map
        // loaded for one card is handed on to the next.
        Map<Long, DynamicObject> orgIdMappingProfitCenterMap = null;
        for (DynamicObject finCard : finCards) {
            finCard.set("billstatus", BillStatus.B.name());
            long realCardId = finCard.getLong(Fa.id("realcard"));
            DynamicObject realCard = realCardIdMap.get(realCardId);
            finCard.set("number", realCard.getString("number"));
            finCard.set("billno", realCard.getString("billno"));
            DynamicObject finAssetCat = finCard.getDynamicObject("assetcat");
            if (finAssetCat == null) {
                finCard.set("assetcat", realCard.getDynamicObject("assetcat"));
            }
            finCard.set("depredept", realCard.getDynamicObject("headusedept"));
            finCard.set("realcardmasterid", realCard.getLong("masterid"));
            boolean curPeriodSplitEnable = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(Long.valueOf(finCard.getLong(Fa.id("org"))));
            // With current-period split enabled, the card also ends in its own period, besides
            // being flagged as undepreciated original data.
            if (curPeriodSplitEnable) {
                finCard.set("isneeddepre", false);
                finCard.set("originaldata", true);
                finCard.set("endperiod", finCard.get("period"));
            }
            // Both change fields take the whole original value; for example, an original value of
            // 1000 gives 1000 for the month and for the year.
            finCard.set("monthorigvalchg", finCard.getBigDecimal("originalval"));
            finCard.set("yearorigvalchg", finCard.getBigDecimal("originalval"));
            orgIdMappingProfitCenterMap = setFinCardProfitCenter(orgIds, realCardId2AssetCard, orgId2IsOpenResult,
                    costCenterId2ProfitCenter, orgIdMappingProfitCenterMap, finCard, realCardId);
        }
        SaveServiceHelper.save(finCards);
    }
}
