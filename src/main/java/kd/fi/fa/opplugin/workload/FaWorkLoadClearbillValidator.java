/*
 * Blocks reverse audit of workload bills whose physical card is fully cleared. Card ids from all
 * bills are gathered first, so the business status is read with one query, and then each bill is
 * checked against that id-to-status map.
 */
package kd.fi.fa.opplugin.workload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

public class FaWorkLoadClearbillValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity().getDynamicObject("realcard");
            if (realCard != null) {
                realCardIds.add(realCard.getLong("id"));
            }
        }
        // One query covers every card in the batch instead of one query per bill.
        QFilter qFilter = new QFilter("id", "in", realCardIds);
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "id,bizstatus", qFilter.toArray());
        Map<Long, String> id2BizstatusMap = new HashMap<>(realCards.size());
        for (DynamicObject realCard : realCards) {
            id2BizstatusMap.put(realCard.getLong("id"), realCard.getString("bizstatus"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity().getDynamicObject("realcard");
            if (realCard != null) {
                Long id = realCard.getLong("id");
                // Compares against the name of BizStatusEnum.DELETE. A card missing from the query
                // result gives null and raises no error. The message uses the card number taken
                // from the bill.
                if (BizStatusEnum.DELETE.name().equals(id2BizstatusMap.get(id))) {
                    String msg = String.format(
                        ResManager.loadKDString("“%1$s”反审核失败，卡片已完全清理。", "FaWorkLoadClearbillValidator_1",
                            "fi-fa-opplugin", new Object[0]), realCard.getString("number"));
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
