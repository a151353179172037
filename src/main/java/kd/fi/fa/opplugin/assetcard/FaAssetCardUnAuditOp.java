/*
 * Unaudit operation for asset cards: it uses FinCardValidator's unaudit rules and returns the
 * original financial cards of the current asset book to status A before saving them. It then
 * records the card change and runs the financial card unaudit. Finally it removes the document
 * links and deletes the whitelist entries.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busyrecord.utils.CardChgRecordUtils;
import kd.fi.fa.business.depretask.DepreSplitSumUtils;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaFinCardOperationPlugin;

/**
 *
 * 反审核
 *
 */
public class FaAssetCardUnAuditOp extends AbstractAssetCardOp {

    @Override
    protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
        return FinCardValidator::validateFinCardForUnAudit;
    }

    @Override
    protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
        // 单账簿
        long assetBookId = finCards[0].getLong(Fa.id("assetbook"));
        List<DynamicObject> unAuditFinCards = new ArrayList<>(finCards.length);
        Set<Long> unAuditFinIds = new HashSet<>();
        for (DynamicObject assetCard : assetCards) {
            DynamicObjectCollection assetCardFins = assetCard.getDynamicObjectCollection("finentry");
            for (DynamicObject entry : assetCardFins) {
                DynamicObject finCard = entry.getDynamicObject("originalfincard");
                long finAssetBookId = finCard.getLong(Fa.id("assetbook"));
                if (finAssetBookId == assetBookId) {
                    unAuditFinCards.add(finCard);
                    unAuditFinIds.add(finCard.getLong("id"));
                }
            }
        }
        Map<Long, Long> oriFinId2RealIdMap = new HashMap<>(unAuditFinCards.size());
        for (DynamicObject finCard : unAuditFinCards) {
            finCard.set("billstatus", BillStatus.A.name());
            boolean originalData = finCard.getBoolean("originaldata");
            // Original-data cards are pointed back at the real card's master id. Each pair of
            // original financial card id and master id is kept for removing the links below.
            if (originalData) {
                finCard.set("realcard", finCard.getLong("realcardmasterid"));
                oriFinId2RealIdMap.put(finCard.getLong("id"), finCard.getLong("realcardmasterid"));
            }
        }
        SaveServiceHelper.save(unAuditFinCards.toArray(new DynamicObject[0]));
        // The change record receives the full finCards array, while the unaudit, link and
        // whitelist steps use only the cards collected above.
        CardChgRecordUtils.cardChgRecord4Undit4Card("fa_asset_card", finCards);
        FaFinCardOperationPlugin.unaudit(unAuditFinCards);
        // 撤销时，表单间关联关系删除
        FaCardBotpUtil.assetOriFinCardBotpHandler4UnAudit(oriFinId2RealIdMap);
        // 删除白名单数据
        DepreSplitSumUtils.deleteIntelliWhitelist(unAuditFinIds.toArray(new Long[0]), "fa_card_fin");
    }
}
