/*
 * Rejects a bill (clear, split, merge, ...) whose real cards have a change bill (fa_change_dept)
 * that is saved or submitted but not yet audited: the change must be finished or deleted before
 * the card takes part in another business. The real cards are every fa_card_real reference on the
 * bill, in the header, its entries and their sub-entries, and change bills are matched by the
 * cards' master id, so a change on any version of the card counts.
 */
package kd.fi.fa.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 期间变更：卡片存在未审核的变更单时不能做本业务
 */
public class FaChangeApplyValidator extends AbstractValidator {

    private static final String REAL_CARD = "fa_card_real";

    @Override
    public void validate() {
        Map<ExtendedDataEntity, Set<Long>> entity2CardIds = new HashMap<>(dataEntities.length);
        Set<Long> allCardIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Set<Long> cardIds = new LinkedHashSet<>(8);
            collectRealCardIds(dataEntity.getDataEntity(), cardIds);
            entity2CardIds.put(dataEntity, cardIds);
            allCardIds.addAll(cardIds);
        }
        if (allCardIds.isEmpty()) {
            return;
        }
        // 卡片id -> 主id、编码
        Map<Long, Long> cardId2MasterId = new HashMap<>(allCardIds.size());
        Map<Long, String> cardId2Number = new HashMap<>(allCardIds.size());
        for (DynamicObject card : QueryServiceHelper.query(REAL_CARD, Fa.comma("id", "masterid", "number"),
                new QFilter("id", "in", allCardIds).toArray())) {
            long masterId = card.getLong("masterid");
            cardId2MasterId.put(card.getLong("id"), masterId == 0L ? card.getLong("id") : masterId);
            cardId2Number.put(card.getLong("id"), card.getString("number"));
        }
        // 主id -> 未审核的变更单编号
        Map<Long, Set<String>> masterId2BillNos = new HashMap<>(8);
        QFilter[] filters = new QFilter[]{new QFilter("billstatus", "in", new String[]{"A", "B"}),
                new QFilter("fieldentry.realcard1.masterid", "in", new HashSet<>(cardId2MasterId.values()))};
        for (DynamicObject row : QueryServiceHelper.query("fa_change_dept",
                Fa.comma("billno", "fieldentry.realcard1.masterid masterid"), filters)) {
            masterId2BillNos.computeIfAbsent(row.getLong("masterid"), k -> new LinkedHashSet<>(2)).add(row.getString("billno"));
        }
        if (masterId2BillNos.isEmpty()) {
            return;
        }
        String template = ResManager.loadKDString("资产编码“%1$s”存在未审核的变更单“%2$s”，请先审核或删除变更单。",
                "FaChangeApplyValidator_0", "fi-fa-opplugin", new Object[0]);
        for (Map.Entry<ExtendedDataEntity, Set<Long>> kv : entity2CardIds.entrySet()) {
            for (Long cardId : kv.getValue()) {
                Set<String> billNos = masterId2BillNos.get(cardId2MasterId.get(cardId));
                if (billNos != null) {
                    addErrorMessage(kv.getKey(), String.format(template, cardId2Number.get(cardId), String.join(",", billNos)));
                }
            }
        }
    }

    /**
     * 收集单据头、分录、子分录上引用的实物卡片id
     */
    private void collectRealCardIds(DynamicObject obj, Set<Long> cardIds) {
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                if (!(prop instanceof MulBasedataProp)) {
                    for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                        collectRealCardIds(row, cardIds);
                    }
                }
            } else if (prop instanceof BasedataProp && REAL_CARD.equals(((BasedataProp) prop).getBaseEntityId())) {
                long cardId = obj.getLong(Fa.id(prop.getName()));
                if (cardId != 0L) {
                    cardIds.add(cardId);
                }
            }
        }
    }
}
