package kd.fi.fa.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;

/**
 * One region of the distributed cache: string values by key, shared by every caller in the
 * process. The key deprechangeitems reads through: on a miss the depreciation-related change items
 * are loaded, kept and returned Base64-serialized.
 */
public class DistributeCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return "deprechangeitems".equals(key) ? values.computeIfAbsent(key, k -> loadDepreChangeItems()) : values.get(key);
    }

    private static String loadDepreChangeItems() {
        DynamicObjectCollection items = QueryServiceHelper.query("fa_change_item", "id,topic,number", null);
        items.removeIf(v -> !FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(v.getString("topic") + "." + v.getString("number")));
        return SerializationUtils.serializeToBase64(items);
    }
}
