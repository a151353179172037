/*
 * Stand-in for the platform: the message queue service, in process. Each queue is a list of the
 * messages published to it, in order.
 */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageQueue {
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    public static void publish(String queue, Object message) {
        QUEUES.computeIfAbsent(queue, k -> Collections.synchronizedList(new ArrayList<>())).add(message);
    }

    /** The messages published to a queue so far (the consumer's side). */
    public static List<Object> messages(String queue) {
        List<Object> list = QUEUES.get(queue);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
