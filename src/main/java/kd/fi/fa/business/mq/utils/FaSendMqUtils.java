/*
 * Publishes change notifications as JSON strings. Card or split-setup changes go to the card queue
 * with business type, entity name, an optional operation and the primary keys. Audited bills go to
 * the bill queue with entity name and keys. Each call sends one message for the whole array, and a
 * null or empty array sends nothing.
 */
package kd.fi.fa.business.mq.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageQueue;
import kd.fi.fa.business.mq.FaMqBusyEnum;

/**
 * 发送卡片、单据变动消息到消息队列，供下游按 id 同步
 */
public class FaSendMqUtils {

    /** 卡片变动队列 */
    public static final String CARD_QUEUE = "fa_card_mq";

    /** 单据审核队列 */
    public static final String BILL_QUEUE = "fa_bill_mq";

    /**
     * Only static members; not meant to be instantiated.
     */
    private FaSendMqUtils() {
    }

    /**
     * 推送卡片 MQ：一批卡片（或分摊设置）一条消息，带业务类型、实体、操作和 id
     *
     * @param cards    变动的卡片或分摊设置
     * @param busyType 业务类型
     * @param opKey    操作（为空时不带）
     */
    public static void sendCardMq(DynamicObject[] cards, FaMqBusyEnum busyType, String opKey) {
        if (cards == null || cards.length == 0) {
            return;
        }
        // LinkedHashMap keeps insertion order, so keys are serialized as busytype, entity,
        // operation, ids.
        Map<String, Object> msg = new LinkedHashMap<>(8);
        msg.put("busytype", busyType.name());
        // The entity name is taken from the first element only, so one call should carry objects
        // of a single entity type.
        msg.put("entity", cards[0].getDataEntityType().getName());
        // A null operation leaves the key out rather than writing it as null.
        if (opKey != null) {
            msg.put("operation", opKey);
        }
        // Keys are listed in array order, and duplicates are not removed.
        msg.put("ids", Arrays.stream(cards).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        MessageQueue.publish(CARD_QUEUE, JSON.toJSONString(msg));
    }

    /**
     * 推送单据 MQ：一批已审核单据一条消息，带实体和 id
     */
    public static void sendBillMq(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        Map<String, Object> msg = new LinkedHashMap<>(4);
        msg.put("entity", bills[0].getDataEntityType().getName());
        msg.put("ids", Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        MessageQueue.publish(BILL_QUEUE, JSON.toJSONString(msg));
    }
}
