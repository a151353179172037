/*
 * Document links (botp) of financial cards: the link rows t_fa_card_fin_lk (fid: fin card,
 * fsbillid: source bill), t_fa_card_fin_tc and t_botp_billtracker (ftbillid: fin card).
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class FaCardBotpUtil {

    /**
     * 反审核时，原始财务卡片只保留与实物卡片主卡片（masterid）的关联，删除与其他实物卡片版本的关联
     *
     * @param oriFinId2RealIdMap 原始财务卡片id -> 实物卡片masterid
     */
    public static void assetOriFinCardBotpHandler4UnAudit(Map<Long, Long> oriFinId2RealIdMap) {
        // Null or empty input does nothing and opens no transaction.
        if (oriFinId2RealIdMap == null || oriFinId2RealIdMap.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(oriFinId2RealIdMap.size());
        for (Map.Entry<Long, Long> entry : oriFinId2RealIdMap.entrySet()) {
            // Each pair binds as fid or ftbillid equal to the original fin card, and fsbillid not
            // equal to the real master id.
            params.add(new Object[]{entry.getKey(), entry.getValue()});
        }
        // TX.required joins or opens a transaction so the three deletes commit or roll back
        // together.
        try (TXHandle h = TX.required()) {
            try {
                DB.executeBatch(DBRoute.of("fa"), "delete from t_fa_card_fin_lk where fid = ? and fsbillid <> ?", params);
                DB.executeBatch(DBRoute.of("fa"), "delete from t_fa_card_fin_tc where ftbillid = ? and fsbillid <> ?", params);
                // The tracker table uses the basedata route, while the two link tables use the fa
                // route.
                DB.executeBatch(DBRoute.basedata, "delete from t_botp_billtracker where ftbillid = ? and fsbillid <> ?", params);
            } catch (Exception e) {
                // Rollback is marked before the rethrow so no partial deletion is committed.
                h.markRollback();
                throw e;
            }
        }
    }
}
