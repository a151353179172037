/*
 * Check common to the financial card operations: a card of a business period that its asset book
 * has already closed (the book's highest closed period is not before it) may not be operated on.
 * Initial cards (no business period) and books never closed pass.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片通用校验
 */
public class FaFinCardCommonValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finCard = dataEntity.getDataEntity();
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            long bizPeriodId = finCard.getLong(Fa.id("bizperiod"));
            if (assetBook == null || bizPeriodId == 0L) {
                continue;
            }
            long mxClosePeriodId = assetBook.getLong(Fa.id("mxcloseperiod"));
            // 与关账校验一致：期间id按期间先后递增
            if (mxClosePeriodId != 0L && mxClosePeriodId >= bizPeriodId) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”所在期间已关账，不允许操作。", "FaFinCardCommonValidator_0", "fi-fa-opplugin"),
                        finCard.getString("number")));
            }
        }
    }
}
