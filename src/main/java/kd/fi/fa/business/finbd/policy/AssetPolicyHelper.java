/*
 * Reads the asset policy of a depreciation system (fa_depresystem, rows assetpolicy_entry) as
 * models keyed by the long number of each row's asset category. A category without a row of its
 * own takes the row of its nearest parent category (the longest long number it starts with).
 */
package kd.fi.fa.business.finbd.policy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Static lookups only; each call reloads the policy from the cached depreciation system, so
 * nothing is kept between calls.
 */
public class AssetPolicyHelper {

    /**
     * 按折旧体系加载资产政策分录，键为资产类别长编码
     */
    public static Map<String, AssetPolicyEntryModel> loadAssetPolicyEntryMap(Long depreSystemId) {
        // Null or zero ids return this empty map, so callers get a map rather than null.
        Map<String, AssetPolicyEntryModel> result = new HashMap<>();
        if (depreSystemId == null || depreSystemId == 0L) {
            return result;
        }
        DynamicObject depreSystem = BusinessDataServiceHelper.loadSingleFromCache(depreSystemId, "fa_depresystem");
        if (depreSystem == null) {
            return result;
        }
        // When two rows name the same category, the later row wins because put overwrites.
        for (DynamicObject entry : depreSystem.getDynamicObjectCollection("assetpolicy_entry")) {
            DynamicObject assetCat = entry.getDynamicObject("assetcat");
            if (assetCat != null) {
                result.put(assetCat.getString("longnumber"), new AssetPolicyEntryModel(entry));
            }
        }
        return result;
    }

    /**
     * 按资产类别长编码匹配政策：先精确匹配，否则取最近的上级类别
     */
    public static AssetPolicyEntryModel matchEntryModelByLongNumber(String longNumber, Map<String, AssetPolicyEntryModel> policyMap) {
        // A null long number or a null or empty map means no policy, and null is returned.
        if (longNumber == null || policyMap == null || policyMap.isEmpty()) {
            return null;
        }
        AssetPolicyEntryModel model = policyMap.get(longNumber);
        if (model != null) {
            return model;
        }
        String matchKey = null;
        for (String key : policyMap.keySet()) {
            // Appending the dot matches whole segments only: for "01.02.03", key "01.02" matches
            // and "01.0" does not, and "01.02" beats "01" because it is longer.
            if (longNumber.startsWith(key + ".") && (matchKey == null || key.length() > matchKey.length())) {
                matchKey = key;
            }
        }
        // Null when no key is an ancestor of the category.
        return matchKey == null ? null : policyMap.get(matchKey);
    }

    /**
     * Loads the whole policy map on every call; for many lookups, load the map once and call
     * matchEntryModelByLongNumber directly.
     */
    public static AssetPolicyEntryModel getAssetPolicyEntryModelById(Long depreSystemId, String longNumber) {
        return matchEntryModelByLongNumber(longNumber, loadAssetPolicyEntryMap(depreSystemId));
    }

    /**
     * 按账簿的折旧体系加载全部政策分录
     */
    public static Map<String, AssetPolicyEntryModel> loadPolicyAllEntryModelByBook(long assetBookId) {
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache(assetBookId, "fa_assetbook");
        if (assetBook == null) {
            return new HashMap<>(0);
        }
        // A book with no depreciation system gives id 0, which the guard in
        // loadAssetPolicyEntryMap turns into an empty map.
        return loadAssetPolicyEntryMap(assetBook.getLong("depresystem_id"));
    }

    /**
     * Returns null when the category is not found, or when no policy row matches it or any of its
     * parents.
     */
    public static AssetPolicyEntryModel getAssetPolicyEntryModelByBook(long assetBookId, long assetCatId) {
        DynamicObject assetCat = BusinessDataServiceHelper.loadSingleFromCache(assetCatId, "fa_assetcategory");
        if (assetCat == null) {
            return null;
        }
        return matchEntryModelByLongNumber(assetCat.getString("longnumber"), loadPolicyAllEntryModelByBook(assetBookId));
    }
}
