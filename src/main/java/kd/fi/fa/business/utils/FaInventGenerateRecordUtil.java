/* Helpers for generating inventory records from the split rules of inventory tasks. */
package kd.fi.fa.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaInventGenerateRecordUtil {

    /** The given asset categories with every category below them, level by level. */
    public static Set<Long> getAllSubAssetTypes(List<Long> assetTypeIds) {
        Set<Long> all = new HashSet<>(assetTypeIds);
        Set<Long> level = new HashSet<>(assetTypeIds);
        while (!level.isEmpty()) {
            Set<Long> children = new HashSet<>();
            for (DynamicObject cat : QueryServiceHelper.query("fa_assetcategory", "id", new QFilter("parent", "in", level).toArray())) {
                if (all.add(cat.getLong("id"))) {
                    children.add(cat.getLong("id"));
                }
            }
            level = children;
        }
        return all;
    }
}
