/*
 * Rejects bills that hold a card built as a data card (source flag DATAASSET): the card named on
 * the bill head (when a head key is given) and the cards on the entry rows are checked, and each
 * such card gets its own error.
 */
package kd.fi.fa.business.validator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;

/**
 * Fields name the entry collection, the head card field and the row card field read from each
 * bill. A blank headCardKey skips the head card. entryKey and entryCardKey are used on every bill
 * without a blank check, so they must be set.
 */
public class SourceFlagDataAssetValidator extends AbstractValidator {

    private final String entryKey;

    private final String headCardKey;

    private final String entryCardKey;

    public SourceFlagDataAssetValidator(String entryKey, String headCardKey, String entryCardKey) {
        this.entryKey = entryKey;
        this.headCardKey = headCardKey;
        this.entryCardKey = entryCardKey;
    }

    @Override
    public void validate() {
        // The LinkedHashMap keeps bills in input order, so errors are added bill by bill. Each
        // bill keeps its own card id set, while allCardIds joins them for one query. A card on two
        // bills is queried once but gives an error on each bill.
        Map<ExtendedDataEntity, Set<Long>> entity2CardIds = new LinkedHashMap<>(dataEntities.length);
        Set<Long> allCardIds = new LinkedHashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Set<Long> cardIds = new LinkedHashSet<>();
            // The LinkedHashSet drops a card named on both the head and a row, or on two rows, so
            // that card gives one error per bill, not several.
            if (StringUtils.isNotBlank(headCardKey) && bill.getDynamicObject(headCardKey) != null) {
                cardIds.add(bill.getDynamicObject(headCardKey).getLong("id"));
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (row.getDynamicObject(entryCardKey) != null) {
                    cardIds.add(row.getDynamicObject(entryCardKey).getLong("id"));
                }
            }
            entity2CardIds.put(dataEntity, cardIds);
            allCardIds.addAll(cardIds);
        }
        // When no bill names any card, this returns before the query, so an IN filter is never
        // built over an empty set.
        if (allCardIds.isEmpty()) {
            return;
        }
        Map<Long, String> dataCards = new LinkedHashMap<>();
        // One query covers every collected id, keeping only cards whose sourceflag equals the
        // DATAASSET enum name, and maps each id to its number for the message. Ids the query does
        // not return give no error.
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "id,number", new QFilter[]{
                new QFilter("id", "in", allCardIds), new QFilter("sourceflag", "=", SourceFlagEnum.DATAASSET.name())})) {
            dataCards.put(card.getLong("id"), card.getString("number"));
        }
        // The template is loaded once and its %s is filled with the card number. For example, a
        // bill with head card 1 and row cards 1 and 2, where only card 2 is a data card, holds the
        // set {1, 2}. The query returns only card 2, so one error names card 2's number.
        String template = ResManager.loadKDString("资产编码“%s”建卡方式为“数据卡片”，不支持做该业务。",
                "SourceFlagDataAssetValidator_0", "fi-fa-business", new Object[0]);
        for (Map.Entry<ExtendedDataEntity, Set<Long>> entry : entity2CardIds.entrySet()) {
            for (Long cardId : entry.getValue()) {
                if (dataCards.containsKey(cardId)) {
                    addErrorMessage(entry.getKey(), String.format(template, dataCards.get(cardId)));
                }
            }
        }
    }
}
