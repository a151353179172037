package kd.fi.fa.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the depreciation adjustment bill (fa_depreadjustbill).
 */
public class FaDepreAdjustUtils {
    /**
     * A message naming the cards that another adjustment bill of the same org, depreciation use
     * and period already adjusts (with those bills' numbers), or null when there is none.
     */
    public static String getAlreadyDepAdjustCardMsg(Object orgId, Object depreUseId, Object periodId, Set<Object> realCardIds, Object billId) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", "=", periodId), new QFilter("entryentity.realcard", "in", realCardIds),
                new QFilter("id", "!=", billId == null ? 0L : billId)};
        Set<String> cards = new LinkedHashSet<>();
        Set<String> bills = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fa_depreadjustbill", "billno, entryentity.realcard.number cardnumber", filters)) {
            cards.add(row.getString("cardnumber"));
            bills.add(row.getString("billno"));
        }
        if (cards.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("资产编码%1$s当前期间已存在折旧调整单%2$s。", "FaDepreAdjustUtils_0", "fi-fa-business"),
                String.join("、", cards), String.join("、", bills));
    }
}
