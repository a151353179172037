/*
 * Turns a split bill into the asset cards it creates. Every after-split row that does not keep the
 * source card is one new card in one book: the k-th such row under each before-split row (one per
 * financial card of the split card) belongs to the same new real card, so the card gathers one
 * financial card per book. The real card takes the split card's values with the row's name, codes,
 * category, cost center and quantity; each financial card takes its book's values from the
 * before-split card and the row's amounts and depreciation fields. Ids are the ones already
 * reserved on the rows (aft_realcard, aft_fincard).
 */
package kd.fi.fa.business.assetsplit;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.common.util.Fa;

/**
 * Holds no state, so one instance can convert any number of bills; the field tables below fix
 * which values each new card takes from the split card, the before-split card and the after-split
 * row.
 */
public class FaSplitBillAndCardHelper {

    /** 拆分前实物卡片带到新卡片的字段 */
    private static final String[] REAL_COPY_FIELDS = {"org", "assetunit", "assetcat", "headusedept", "costcentrer", "productline", "realaccountdate"};

    /** 拆分后分录 -> 新财务卡片的字段 */
    private static final String[][] FIN_ROW_FIELDS = {{"aft_originalval", "originalval"}, {"aft_accumdepre", "accumdepre"},
            {"aft_decval", "decval"}, {"aft_networth", "networth"}, {"aft_netamount", "netamount"},
            {"aft_preresidualval", "preresidualval"}, {"aft_netresidualvalrate", "netresidualvalrate"},
            {"aft_capitdate", "capitdate"}, {"aft_isdepre", "isdepre"}, {"aft_depremethod", "depremethod"},
            {"aft_adddeprerule", "adddeprerule"}, {"aft_preusingamount", "preusingamount"}, {"aft_depredamount", "depredamount"},
            {"aft_workloadunit", "workloadunit"}, {"aft_profitcenter", "profitcenter"}, {"aft_costcentrer", "fincostcenter"},
            {"aft_finassetcat", "assetcat"}};

    /** 拆分前财务卡片带到新财务卡片的字段 */
    private static final String[] FIN_COPY_FIELDS = {"assetbook", "currency", "basecurrency", "preusingperiod", "depredperiod"};

    /**
     * @return 拆分后分录行号 -> 新资产卡片（fa_asset_card，finentry 中是新财务卡片）
     */
    public Map<Integer, DynamicObject> splitBillConvert2AssetCardMap(DynamicObject splitBill) {
        // A LinkedHashMap keeps the new cards in the order their positions first appear. The key
        // is the row's 1-based position under its before-split row, not a number that runs across
        // the whole bill.
        Map<Integer, DynamicObject> rowNo2Card = new LinkedHashMap<>();
        DynamicObject splitCardRef = splitBill.getDynamicObject("split_realcard");
        // The bill holds only a reference, so the split card is loaded in full to read its fields;
        // without a split card the new cards take the bill's org and keep the row's name even when
        // it is blank.
        DynamicObject splitCard = splitCardRef == null ? null : BusinessDataServiceHelper.loadSingle(splitCardRef.getPkValue(), "fa_asset_card");
        for (DynamicObject befSplit : splitBill.getDynamicObjectCollection("assetsplitentry")) {
            DynamicObject befFinCard = befSplit.getDynamicObject("bef_fincard");
            if (befFinCard != null) {
                // The before-split financial card is loaded so FIN_COPY_FIELDS read its stored
                // values; a row without one leaves those fields unset on every financial card it
                // yields.
                befFinCard = BusinessDataServiceHelper.loadSingle(befFinCard.getPkValue(), "fa_card_fin");
            }
            // The counter restarts for each before-split row, so the k-th after-split row of each
            // book lands on the same key; two books each with rows [source, A, B] give keys 2 and
            // 3, each card gathering two financial cards.
            int rowNo = 0;
            for (DynamicObject aftSplit : befSplit.getDynamicObjectCollection("subassetsplitentry")) {
                // Counted before the source-card check so skipped rows still take a position; rows
                // are matched by position alone, so the after-split rows of each book have to line
                // up.
                rowNo++;
                if (aftSplit.getBoolean("issourcecard")) {
                    continue;
                }
                // The first book to reach a position builds the real card from its own row; later
                // books only add their financial card, so the real card's name, codes and quantity
                // come from that first row.
                DynamicObject card = rowNo2Card.computeIfAbsent(rowNo, k -> newAssetCard(splitBill, splitCard, aftSplit));
                DynamicObject finCard = newFinCard(splitBill, card, befSplit, befFinCard, aftSplit);
                DynamicObjectCollection finEntry = card.getDynamicObjectCollection("finentry");
                // The finentry row links the financial card object itself; neither card is saved
                // here.
                DynamicObject row = finEntry.addNew();
                row.set("fincard", finCard);
            }
        }
        return rowNo2Card;
    }

    /**
     * Builds an unsaved real card whose id and master id are both the id already reserved on the
     * row.
     */
    private static DynamicObject newAssetCard(DynamicObject splitBill, DynamicObject splitCard, DynamicObject aftSplit) {
        DynamicObject card = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_asset_card"));
        long cardId = aftSplit.getLong(Fa.id("aft_realcard"));
        card.set("id", cardId);
        card.set("masterid", cardId);
        if (splitCard != null) {
            for (String field : REAL_COPY_FIELDS) {
                card.set(field, splitCard.get(field));
            }
        }
        // Org falls back to the bill's org, and asset unit falls back to that org, so the card has
        // both whenever the bill has an org.
        if (card.getDynamicObject("org") == null) {
            card.set("org", splitBill.getDynamicObject("org"));
        }
        if (card.getDynamicObject("assetunit") == null) {
            card.set("assetunit", card.getDynamicObject("org"));
        }
        String assetName = aftSplit.getString("aft_assetname");
        // A blank row name falls back to the split card's name; without a split card the row's
        // value is kept as it is.
        card.set("assetname", StringUtils.isNotBlank(assetName) || splitCard == null ? assetName : splitCard.getString("assetname"));
        card.set("number", aftSplit.getString("aft_cardnumber"));
        card.set("billno", aftSplit.getString("aft_cardbillno"));
        card.set("barcode", aftSplit.getString("aft_barcode"));
        // Category and cost center replace the copied ones only when the row fills them.
        if (aftSplit.getDynamicObject("aft_assetcat") != null) {
            card.set("assetcat", aftSplit.getDynamicObject("aft_assetcat"));
        }
        if (aftSplit.getDynamicObject("aft_costcentrer") != null) {
            card.set("costcentrer", aftSplit.getDynamicObject("aft_costcentrer"));
        }
        // The row's original quantity becomes the new card's quantity.
        card.set("assetamount", aftSplit.getBigDecimal("aft_originalamount"));
        // Keeps the split card's account date, and uses the split date only when that is empty.
        if (card.getDate("realaccountdate") == null) {
            card.set("realaccountdate", splitBill.getDate("splitdate"));
        }
        // Stored as enum names, as the card fields expect, marking the card as made by a split and
        // ready for business.
        card.set("sourceflag", SourceFlagEnum.SPLIT.name());
        card.set("bizstatus", BizStatusEnum.READY.name());
        card.set("billstatus", "A");
        return card;
    }

    /**
     * Book-level values come from the before-split card and the rest from the row; the two field
     * sets share no target, so neither overwrites the other.
     */
    private static DynamicObject newFinCard(DynamicObject splitBill, DynamicObject card, DynamicObject befSplit, DynamicObject befFinCard,
            DynamicObject aftSplit) {
        DynamicObject finCard = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_fin"));
        finCard.set("id", aftSplit.getLong(Fa.id("aft_fincard")));
        if (befFinCard != null) {
            for (String field : FIN_COPY_FIELDS) {
                finCard.set(field, befFinCard.get(field));
            }
        }
        for (String[] field : FIN_ROW_FIELDS) {
            // Each row field is copied even when empty, so an empty row field leaves the target
            // null.
            finCard.set(field[1], aftSplit.get(field[0]));
        }
        finCard.set("org", card.getDynamicObject("org"));
        // Both links take the real card's id, which is also its master id.
        finCard.set(Fa.id("realcard"), card.getLong("id"));
        finCard.set("realcardmasterid", card.getLong("id"));
        finCard.set("depreuse", befSplit.getDynamicObject("bef_depreuse"));
        // Account date and both periods come from the split, so the new card starts in the split
        // period.
        finCard.set("finaccountdate", splitBill.getDate("splitdate"));
        finCard.set("period", splitBill.getDynamicObject("splitperiod"));
        finCard.set("bizperiod", splitBill.getDynamicObject("splitperiod"));
        // ClearBillGenerateFacade filters on this same value to find a real card's financial card.
        finCard.set(Fa.id("endperiod"), 99999999999L);
        finCard.set("billstatus", "A");
        return finCard;
    }
}
