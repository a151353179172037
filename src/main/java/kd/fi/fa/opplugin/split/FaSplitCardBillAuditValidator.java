/*
 * Checks split bills before audit. Each bill's split cards must be operable, and its split date
 * must fall in the current period of the org's books. When the date check passes, it looks for the
 * org's depreciation summaries from the split period on and adds a message if any already has a
 * voucher. The whole check is skipped for tax-depreciation business, and an exception for one bill
 * becomes an error on that bill only.
 */
package kd.fi.fa.opplugin.split;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.utils.FaOpUtils;

public class FaSplitCardBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {

        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }

        // 按组织缓存参数，避免重复查询
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            try {
                // 校验分录中的卡片是否可操作
                FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "assetsplitentry", "realcard.masterid", "assetsplitentry");
                // 校验拆分日期是否在账簿当前期间
                String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "splitdate");
                // A non-empty result names the books whose current period does not hold the split
                // date; the voucher check is skipped for such bills.
                if (!bookNames.isEmpty()) {
                    String msgCaption = ResManager.loadKDString("拆分日期不在账簿当前期间", "FaSplitCardBillAuditValidator_0", "fi-fa-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, String.format("%s:%s。", msgCaption, bookNames));
                } else {
                    // 是否启用折旧汇总多凭证，决定是否包含拆分期间本身
                    boolean enableSumMutilVoucher = false;
                    Long orgId = dataEntity.getDataEntity().getLong("org.id");
                    // A cache hit avoids reading the system parameter again; false is passed as
                    // its default.
                    if (orgId2SumMutilVou.get(orgId) != null) {
                        enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
                    }else{
                        enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                        orgId2SumMutilVou.put(orgId,enableSumMutilVoucher);
                    }

                    QFilter orgFilter = new QFilter("org.id", "=",
                            dataEntity.getDataEntity().getDynamicObject("org").getLong("id"));

                    QFilter periodFilter = null;
                    // Without summed multi-vouchers the split period itself counts (>=); with them
                    // only later periods count (>). For split period id 10, summaries of period 10
                    // are checked in the first case but not in the second.
                    if (!enableSumMutilVoucher) {
                        periodFilter = new QFilter("period.id", ">=",
                                dataEntity.getDataEntity().getDynamicObject("splitperiod").getLong("id"));
                    } else {
                        periodFilter = new QFilter("period.id", ">",
                                dataEntity.getDataEntity().getDynamicObject("splitperiod").getLong("id"));
                    }

                    DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{orgFilter, periodFilter});
                    List<Object> depreSumIds = new ArrayList<>();
                    for (DynamicObject depreSum : depreSumList) {
                        depreSumIds.add(depreSum.get("id"));
                    }

                    // The voucher lookup runs only when at least one summary was found.
                    if (depreSumIds.size() > 0 && FaDepreUtil.hasVoucherV2(depreSumIds, "fa_depre_sum")) {
                        addMessage(dataEntity, ResManager.loadKDString("折旧汇总已生成凭证", "FaSplitCardBillAuditValidator_1", "fi-fa-opplugin", new Object[0]));
                    }
                }
            } catch (Exception e) {
                // Any exception from the checks becomes an error on this bill, and the loop goes
                // on to the other bills.
                addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }
    }
}
