/*
 * Financial card operation helpers shared by the asset card operations: classify groups the cards
 * by their asset book, unaudit finishes the unaudit of cards already set back to status A.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.mq.FaMqBusyEnum;
import kd.fi.fa.business.mq.utils.FaSendMqUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片操作
 */
public class FaFinCardOperationPlugin extends AbstractOperationServicePlugIn {

    /**
     * 财务卡片按账簿分组，保持卡片原有顺序
     */
    public static Map<Long, List<DynamicObject>> classify(DynamicObject[] finCards) {
        Map<Long, List<DynamicObject>> finCardsGroupByBook = new LinkedHashMap<>(4);
        for (DynamicObject finCard : finCards) {
            long assetBookId = finCard.getLong(Fa.id("assetbook"));
            finCardsGroupByBook.computeIfAbsent(assetBookId, k -> new ArrayList<>()).add(finCard);
        }
        return finCardsGroupByBook;
    }

    /**
     * 财务卡片反审核：清除审核人和审核日期，并发送卡片反审核消息
     */
    public static void unaudit(List<DynamicObject> finCards) {
        if (finCards.isEmpty()) {
            return;
        }
        DynamicObject[] cards = finCards.toArray(new DynamicObject[0]);
        for (DynamicObject finCard : cards) {
            finCard.set("auditor", null);
            finCard.set("auditdate", null);
        }
        SaveServiceHelper.save(cards);
        FaSendMqUtils.sendCardMq(cards, FaMqBusyEnum.CARD, "unaudit");
    }
}
