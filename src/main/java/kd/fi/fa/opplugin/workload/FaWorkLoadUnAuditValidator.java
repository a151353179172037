/*
 * Checks, before workload bills are unaudited, that the bill's period is the current period of the
 * asset book of its org and depreciation use, and that the depreciation summary of that period has
 * no voucher yet.
 */
package kd.fi.fa.opplugin.workload;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 工作量反审核校验
 */
public class FaWorkLoadUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong(Fa.id("org"));
            long depreUseId = bill.getLong(Fa.id("depreuse"));
            long periodId = bill.getLong(Fa.id("period"));
            DynamicObject book = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId, Fa.comma("id", "curperiod"));
            if (book == null || book.getLong("curperiod") != periodId) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只能反审核资产账簿当前期间的工作量。",
                        "FaWorkLoadUnAuditValidator_0", "fi-fa-opplugin"));
            } else if (FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, true)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("工作量所在期间的折旧汇总已生成凭证，不允许反审核。",
                        "FaWorkLoadUnAuditValidator_1", "fi-fa-opplugin"));
            }
        }
    }
}
