/*
 * Moves real cards (fa_card_real) between business statuses by writing straight to t_fa_card_real
 * in batched SQL. Each public method collects real card ids from a bill's entry rows into a set,
 * so empty references are skipped and a card is updated once. updateStatus then runs one batch per
 * expected status, and a card not in that status is left as it is without error. For clear bills,
 * saveUpdate_clearBill_bizStatus must run before update_clearBill_partBizStatus: the first puts
 * the stored bill's cards back to READY, and the second moves only READY cards into a clearing
 * status.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

/**
 * 回写实物卡片（fa_card_real）业务状态：单据占用卡片时改为业务中状态，释放时改回就绪。
 * Each update moves a card to the new status only while it is in the expected status.
 */
public class FaModiRealStatsUtils {
    /**
     * The status is written as the enum name, and the trailing fbizstatus guard makes each row
     * conditional: a card in any other status simply matches no row.
     */
    private static final String UPDATE_SQL = "update t_fa_card_real set fbizstatus = ? where fid = ? and fbizstatus = ?";

    /** 拆分单：分录 assetsplitentry 的 realcard 从 fromStatus 改为 toStatus */
    public static void update_splitbill_bizStatus(DynamicObject bill, BizStatusEnum toStatus, BizStatusEnum fromStatus) {
        updateStatus(cardIds(bill, "assetsplitentry", "realcard"), toStatus, fromStatus);
    }

    /** 合并单：转出分录（inentryentity.outentryentity）的 outrealcard 从 fromStatus 改为 toStatus */
    public static void updateMergeBillCardBizStatus(DynamicObject bill, BizStatusEnum toStatus, BizStatusEnum fromStatus) {
        // One set across all in-entries, so a card listed under several in-entries is updated
        // once.
        Set<Object> ids = new HashSet<>();
        for (DynamicObject inEntry : bill.getDynamicObjectCollection("inentryentity")) {
            ids.addAll(cardIds(inEntry, "outentryentity", "outrealcard"));
        }
        updateStatus(ids, toStatus, fromStatus);
    }

    /**
     * 清理单保存：已保存版本占用的卡片（部分清理中/全部清理中）先改回就绪，
     * 本次单据的卡片再由 update_clearBill_partBizStatus 改为清理状态。
     */
    public static void saveUpdate_clearBill_bizStatus(BeginOperationTransactionArgs e, String entryKey, String realCardKey) {
        // loadStored reads the bills as stored, not as edited, so cards dropped in this save are
        // released too. Example: stored bill holds A and B, edited bill holds B and C; here A and
        // B return to READY, then the later call moves B and C to clearing.
        for (DynamicObject oldBill : loadStored(e.getDataEntities())) {
            Set<Object> ids = cardIds(oldBill, entryKey, realCardKey);
            // Two passes are needed because each update matches a single expected status: a
            // CLEAR_PART card is caught by the first, a CLEAR_ALL card by the second.
            updateStatus(ids, BizStatusEnum.READY, BizStatusEnum.CLEAR_PART);
            updateStatus(ids, BizStatusEnum.READY, BizStatusEnum.CLEAR_ALL);
        }
    }

    /** 清理单：清理数量小于资产数量的卡片改为部分清理，其余改为全部清理（仅就绪的卡片） */
    public static void update_clearBill_partBizStatus(DynamicObject bill, BizStatusEnum partStatus, BizStatusEnum allStatus) {
        Set<Object> partIds = new HashSet<>();
        Set<Object> allIds = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject card = row.getDynamicObject("realcard");
            if (card == null) {
                continue;
            }
            BigDecimal clearQty = row.getBigDecimal("clearqty");
            BigDecimal assetQty = row.getBigDecimal("assetqty");
            // A row missing either quantity counts as full clearing. Example: clearqty 3 of
            // assetqty 5 goes to partIds; 5 of 5 or 6 of 5 goes to allIds.
            if (clearQty != null && assetQty != null && clearQty.compareTo(assetQty) < 0) {
                partIds.add(card.getPkValue());
            } else {
                allIds.add(card.getPkValue());
            }
        }
        // Only READY cards move, so a card already held in another business status keeps it.
        updateStatus(partIds, partStatus, BizStatusEnum.READY);
        updateStatus(allIds, allStatus, BizStatusEnum.READY);
    }

    /** 通用：分录中卡片当前状态在 fromStatusList 中的改为 toStatus */
    public static void saveUpdate_allBill_bizStatus(BeginOperationTransactionArgs e, String entryKey, String realCardKey,
        BizStatusEnum toStatus, List<BizStatusEnum> fromStatusList) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject bill : e.getDataEntities()) {
            ids.addAll(cardIds(bill, entryKey, realCardKey));
        }
        // One batch per listed status; a card in any of them ends in toStatus.
        for (BizStatusEnum fromStatus : fromStatusList) {
            updateStatus(ids, toStatus, fromStatus);
        }
    }

    private static DynamicObject[] loadStored(DynamicObject[] bills) {
        // An empty array is returned as is, since there is no first bill to take the entity type
        // from.
        if (bills.length == 0) {
            return bills;
        }
        Object[] pks = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            pks[i] = bills[i].getPkValue();
        }
        // The entity type comes from the first bill, so every bill passed in must be of that one
        // entity.
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(bills[0].getDataEntityType().getName()));
    }

    private static Set<Object> cardIds(DynamicObject bill, String entryKey, String realCardKey) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            DynamicObject card = row.getDynamicObject(realCardKey);
            if (card != null) {
                ids.add(card.getPkValue());
            }
        }
        return ids;
    }

    private static void updateStatus(Set<Object> cardIds, BizStatusEnum toStatus, BizStatusEnum fromStatus) {
        // Skips the database call when there are no cards.
        if (cardIds.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(cardIds.size());
        for (Object id : cardIds) {
            params.add(new Object[] {toStatus.name(), id, fromStatus.name()});
        }
        DB.executeBatch(DBRoute.of("fa"), UPDATE_SQL, params);
    }
}
