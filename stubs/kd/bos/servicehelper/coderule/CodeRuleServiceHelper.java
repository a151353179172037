/*
 * Stand-in for the platform: the code rule service. Numbers run on from 1 for each entity and
 * organisation, written entity-organisation-sequence.
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    public static String[] getBatchNumber(String entityKey, DynamicObject dataObject, String orgId, int count) {
        AtomicLong seq = SEQUENCES.computeIfAbsent(entityKey + "-" + orgId, k -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s-%s-%04d", entityKey, orgId, seq.incrementAndGet());
        }
        return numbers;
    }
}
