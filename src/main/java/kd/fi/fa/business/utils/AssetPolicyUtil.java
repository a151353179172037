/*
 * Asset policy rows (assetpolicy_entry of fa_depresystem) as (category long number, row) pairs.
 * Each list is ordered by long number, longest first, so a scan that takes the first row whose
 * long number starts a category's long number finds the nearest policy (child before parent).
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * Each lookup by depreciation system reloads fa_depresystem rather than using the cache. Callers
 * matching many categories should fetch the list once and pass it to
 * getByAssetPolicyInfoAndCateLongNumber.
 */
public class AssetPolicyUtil {

    /**
     * 折旧体系id -> 政策分录（资产类别长编码，分录）
     */
    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depreSystemIds) {
        Map<Object, List<Tuple<String, DynamicObject>>> result = new HashMap<>(depreSystemIds.length);
        // An empty array returns an empty map without querying.
        if (depreSystemIds.length == 0) {
            return result;
        }
        DynamicObject[] depreSystems = BusinessDataServiceHelper.load("fa_depresystem", "id,assetpolicy_entry",
                new QFilter("id", "in", depreSystemIds).toArray());
        for (DynamicObject depreSystem : depreSystems) {
            List<Tuple<String, DynamicObject>> rows = new ArrayList<>();
            // Entries without an asset category are left out of the list.
            for (DynamicObject entry : depreSystem.getDynamicObjectCollection("assetpolicy_entry")) {
                DynamicObject assetCat = entry.getDynamicObject("assetcat");
                if (assetCat != null) {
                    rows.add(new Tuple<>(assetCat.getString("longnumber"), entry));
                }
            }
            // List.sort is stable, so long numbers of equal length keep their entry order. For
            // example, "01.02" (5 characters) comes before "01" (2 characters).
            rows.sort(Comparator.comparing((Tuple<String, DynamicObject> v) -> v.item1.length()).reversed());
            // The map is keyed by the Long from getLong, so a lookup key must also be a Long. A
            // key of another type finds nothing, which leads getByDepreSystemAndCat to throw.
            result.put(depreSystem.getLong("id"), rows);
        }
        return result;
    }

    public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByBookId(long bookId) {
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache(bookId, "fa_assetbook");
        // A missing book falls back to system id 0.
        long depreSystemId = assetBook == null ? 0L : assetBook.getLong("depresystem_id");
        List<Tuple<String, DynamicObject>> rows = getAssetPolicyInfoByDepreSystemIds(new Object[]{depreSystemId}).get(depreSystemId);
        // Never returns null; an empty list stands for no policies.
        return rows == null ? new ArrayList<>(0) : rows;
    }

    /**
     * 按资产类别长编码取政策分录：本类别的分录，否则最近上级类别的分录；没有时返回null
     */
    public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String longNumber, List<Tuple<String, DynamicObject>> assetPolicyInfo) {
        if (longNumber == null || assetPolicyInfo == null) {
            return null;
        }
        for (Tuple<String, DynamicObject> row : assetPolicyInfo) {
            // Matches the exact number or a prefix followed by a dot. So "01" matches "01.02.03",
            // but "01.1" does not match "01.10".
            if (longNumber.equals(row.item1) || longNumber.startsWith(row.item1 + ".")) {
                return row.item2;
            }
        }
        return null;
    }

    /**
     * 按折旧体系和资产类别取政策分录，找不到时抛出业务异常
     */
    public static DynamicObject getByDepreSystemAndCat(Object depreSystemId, Object assetCatId) {
        DynamicObject assetCat = BusinessDataServiceHelper.loadSingleFromCache(assetCatId, "fa_assetcategory");
        List<Tuple<String, DynamicObject>> rows = getAssetPolicyInfoByDepreSystemIds(new Object[]{depreSystemId}).get(depreSystemId);
        // A missing category or system yields no policy, and the error then shows the raw category
        // id.
        DynamicObject policy = assetCat == null ? null : getByAssetPolicyInfoAndCateLongNumber(assetCat.getString("longnumber"), rows);
        if (policy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到资产类别“%s”对应的折旧政策。", "AssetPolicyUtil_0", "fi-fa-business"),
                    assetCat == null ? String.valueOf(assetCatId) : assetCat.getString("name")));
        }
        return policy;
    }
}
