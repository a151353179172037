/*
 * Stand-in for the platform: the numbering rules. A number is the entity key in upper case, the
 * organisation and a running count ("FA_INVENTORY_TASK-100-00001"); numbers an entity's saved
 * rows already use are skipped. Numbers of the rule given back (recycleNumber) are handed out again first.
 */
package kd.bos.servicehelper.coderule;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();
    private static final Map<String, Deque<String>> RECYCLED = new ConcurrentHashMap<>();

    public static String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        boolean hasNumber = EntityMetadataCache.exists(entity) && EntityMetadataCache.getDataEntityType(entity).getProperty("number") != null;
        String prefix = entity.toUpperCase() + "-" + orgId + "-";
        AtomicLong counter = COUNTERS.computeIfAbsent(prefix, k -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            String number = RECYCLED.getOrDefault(prefix, new ArrayDeque<>()).pollFirst();
            if (number != null) {
                numbers[i] = number;
                continue;
            }
            do {
                number = prefix + String.format("%05d", counter.incrementAndGet());
            } while (hasNumber && QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("number", "=", number)}));
            numbers[i] = number;
        }
        return numbers;
    }

    public static void recycleNumber(String entity, DynamicObject data, String orgId, String number) {
        String prefix = entity.toUpperCase() + "-" + orgId + "-";
        if (number != null && number.startsWith(prefix)) {
            RECYCLED.computeIfAbsent(prefix, k -> new ArrayDeque<>()).addLast(number);
        }
    }
}
