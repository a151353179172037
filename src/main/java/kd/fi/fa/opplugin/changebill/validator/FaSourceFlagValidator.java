/*
 * Rejects bills whose rows point at real cards generated by a lease contract, that is, cards with
 * source flag LEASECONTRACT or INITLEASECONTRACT. The entry and card field keys come from the
 * constructor, so one class serves different bill layouts. Card ids from all bills are gathered
 * first, a single query finds the lease cards among them, and then each bill is walked again to
 * report every offending row. Setting the option variable ignoreSourceFlagValidate skips the whole
 * check.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;

/**
 * 来源标识校验：租赁合同生成的实物卡片不能直接做本业务（由租赁业务处理时以
 * ignoreSourceFlagValidate 跳过）。
 */
public class FaSourceFlagValidator extends AbstractValidator {
    /**
     * Key of the entry collection read on each bill; realCardKey names the field on each row that
     * holds the real card.
     */
    private final String entryKey;
    private final String realCardKey;

    public FaSourceFlagValidator(String entryKey, String realCardKey) {
        this.entryKey = entryKey;
        this.realCardKey = realCardKey;
    }

    @Override
    public void validate() {
        // Only the presence of the variable counts; its value is never read.
        if (getOption().containsVariable("ignoreSourceFlagValidate")) {
            return;
        }
        Set<Object> cardIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection(entryKey)) {
                DynamicObject card = row.getDynamicObject(realCardKey);
                if (card != null) {
                    cardIds.add(card.getPkValue());
                }
            }
        }
        if (cardIds.isEmpty()) {
            // No row refers to a card, so there is nothing to query.
            return;
        }
        QFilter filter = new QFilter("id", "in", cardIds);
        // The enum names are compared as the stored strings; cards with any other source flag stay
        // out of leaseCards.
        filter.and("sourceflag", "in", new String[] {SourceFlagEnum.LEASECONTRACT.name(), SourceFlagEnum.INITLEASECONTRACT.name()});
        Map<Long, String> leaseCards = new HashMap<>();
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "id,number", filter.toArray())) {
            leaseCards.put(card.getLong("id"), card.getString("number"));
        }
        String template = ResManager.loadKDString("卡片%s由租赁合同生成，不能直接处理，请通过租赁业务处理。", "FaSourceFlagValidator_0", "fi-fa-opplugin",
            new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection(entryKey)) {
                DynamicObject card = row.getDynamicObject(realCardKey);
                // Checked per row, so a lease card that appears on two rows of one bill produces
                // two messages.
                if (card != null && leaseCards.containsKey(card.getLong("id"))) {
                    addErrorMessage(dataEntity, String.format(template, leaseCards.get(card.getLong("id"))));
                }
            }
        }
    }
}
