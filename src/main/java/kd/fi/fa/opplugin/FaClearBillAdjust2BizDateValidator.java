/*
 * Adjust-to-business-date check of clear bills: a clear whose business date lies in an earlier
 * period is adjusted back to that date, which cannot reach past the latest business on the card.
 * So each row's business date must not be earlier than the first day of the period of its financial
 * card's latest business (bizperiod). Rows without a business date, card or period are left to the
 * content checks.
 */
package kd.fi.fa.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.common.util.DateUtil;

/**
 * 清理单追溯到业务日期校验
 */
public class FaClearBillAdjust2BizDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        String template = ResManager.loadKDString("第%1$s行，资产编码“%2$s”，业务日期不能早于卡片最近一次业务所在期间（%3$s）。",
                "FaClearBillAdjust2BizDateValidator_0", "fi-fa-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int rowIndex = 0;
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry")) {
                rowIndex++;
                Date bizDate = row.getDate("bizdate");
                DynamicObject finCard = row.getDynamicObject("fincard");
                DynamicObject realCard = row.getDynamicObject("realcard");
                if (bizDate == null || finCard == null || realCard == null) {
                    continue;
                }
                DynamicObject bizPeriod = finCard.getDynamicObject("bizperiod");
                Date beginDate = bizPeriod == null ? null : bizPeriod.getDate("begindate");
                if (beginDate != null && DateUtil.compareShortDate(bizDate, beginDate) < 0) {
                    addErrorMessage(dataEntity, String.format(template, rowIndex, realCard.getString("number"), bizPeriod.getString("name")));
                }
            }
        }
    }
}
