/*
 * Rejects the save or delete of real cards that a clear apply bill (fa_clearapplybill, rows
 * clrapplybill_entry) already names: the card is being applied for clearing, so it may not be
 * changed or removed until that bill is deleted. The entity type given is the card entity the
 * operation runs on; its name appears in the message.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 实物卡片清理申请校验
 */
public class FaRealCheckClearApplyValidator extends AbstractValidator {

    private final MainEntityType cardEntityType;

    public FaRealCheckClearApplyValidator(MainEntityType cardEntityType) {
        this.cardEntityType = cardEntityType;
    }

    @Override
    public void validate() {
        Set<Object> cardIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            cardIds.add(dataEntity.getDataEntity().getPkValue());
        }
        // 卡片id -> 清理申请单号
        Map<Long, Set<String>> cardId2BillNos = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("fa_clearapplybill", "billno,clrapplybill_entry.realcard realcard",
                new QFilter("clrapplybill_entry.realcard", "in", cardIds).toArray())) {
            cardId2BillNos.computeIfAbsent(row.getLong("realcard"), k -> new LinkedHashSet<>(2)).add(row.getString("billno"));
        }
        if (cardId2BillNos.isEmpty()) {
            return;
        }
        String template = ResManager.loadKDString("%1$s“%2$s”已在清理申请单“%3$s”中，不能修改或删除。", "FaRealCheckClearApplyValidator_0", "fi-fa-opplugin");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject card = dataEntity.getDataEntity();
            Set<String> billNos = cardId2BillNos.get(card.getLong("id"));
            if (billNos != null) {
                addErrorMessage(dataEntity, String.format(template, cardEntityType.getDisplayName().getLocaleValue(),
                        card.getString("number"), String.join(",", billNos)));
            }
        }
    }
}
