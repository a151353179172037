/*
 * Static helpers that apply the main-line rule to assetsentry rows when buildway is "3".
 * checkAndMainLine returns a message when more than one row has ismainline set, and null
 * otherwise. setDefaultMainLine marks the first row when none is set. Both count through
 * getMainLineCount.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

public class FaPurchaseCompleteBuildUtils {

    public static String checkAndMainLine(DynamicObject bill) {
        String buildWay = bill.getString("buildway");
        if ("3".equals(buildWay)) {
            // 采购转固单整单建卡有且仅有一个主信息行
            DynamicObjectCollection assetEntry = bill.getDynamicObjectCollection("assetsentry");
            int mainLineCount = getMainLineCount(assetEntry);
            // Zero main lines passes here; setDefaultMainLine supplies one.
            if (mainLineCount > 1) {
                return ResManager.loadKDString("采购转固单整单建卡有且仅有一个主信息行。", "FaPurchaseCompleteBuildUtils_0", "fi-fa-opplugin", new Object[0]);
            }
        }
        return null;
    }

    /**
     * 采购转固单整单建卡时，当前单据未勾选主信息行，默认将第一行设为主信息行
     */
    public static void setDefaultMainLine(DynamicObject bill) {
        String buildWay = bill.getString("buildway");
        if ("3".equals(buildWay)) {
            // 采购转固单整单建卡有且仅有一个主信息行
            DynamicObjectCollection assetEntry = bill.getDynamicObjectCollection("assetsentry");
            // A null or empty entry leaves the bill unchanged.
            if (assetEntry != null && !assetEntry.isEmpty()) {
                int mainLineCount = getMainLineCount(assetEntry);
                // The first row is marked only when no row is marked, so an existing single main
                // line is kept.
                if (mainLineCount == 0) {
                    assetEntry.get(0).set("ismainline", true);
                }
            }
        }
    }

    /**
     * 获取主信息行的个数
     */
    private static int getMainLineCount(DynamicObjectCollection assetEntry) {
        int i = 0;
        for (DynamicObject entry : assetEntry) {
            boolean isMainLine = entry.getBoolean("ismainline");
            if (isMainLine) {
                i++;
            }
            // 走到两个主信息行后，直接跳出
            if (i > 1) {
                break;
            }
        }
        return i;
    }
}
