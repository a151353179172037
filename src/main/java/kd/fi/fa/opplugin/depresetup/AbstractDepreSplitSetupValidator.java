/*
 * Shared step for the depreciation split setup validators: it flags setups whose card already has
 * an audited setup for the same depreciation use that takes effect in a later period.
 */
package kd.fi.fa.opplugin.depresetup;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧分摊设置校验的公共部分
 */
public abstract class AbstractDepreSplitSetupValidator extends AbstractValidator {

    /**
     * 卡片在同一折旧用途下存在生效期间更晚的已审核分摊设置时报错
     *
     * @param groupMap 按 组织_折旧用途_生效期间 分组的分摊设置
     * @param cardIds  分摊设置的卡片
     * @param errorMsg 提示
     */
    protected void validateFutureSetup(Map<String, List<ExtendedDataEntity>> groupMap, Set<Long> cardIds, String errorMsg) {
        for (Map.Entry<String, List<ExtendedDataEntity>> group : groupMap.entrySet()) {
            // The group key is org_depreuse_beginperiod, so keys[1] is the use id and keys[2] the
            // begin period id; for example, "100_7_202" queries use 7 and begin period ids above
            // 202. Long.parseLong throws if either part is not numeric.
            String[] keys = group.getKey().split("_");
            // cardIds spans all groups, so the query may also return cards from other groups, but
            // only this group's setups are checked below; status C marks the audited setups.
            QFilter[] filters = new QFilter[]{new QFilter("realcard", "in", cardIds),
                    new QFilter("depreuse", "=", Long.parseLong(keys[1])),
                    new QFilter("beginperiod", ">", Long.parseLong(keys[2])), new QFilter("status", "=", "C")};
            Set<Long> futureCardIds = new HashSet<>();
            // One query is run per group.
            for (DynamicObject setup : QueryServiceHelper.query("fa_depresplitsetup", "realcard", filters)) {
                futureCardIds.add(setup.getLong("realcard"));
            }
            for (ExtendedDataEntity dataEntity : group.getValue()) {
                if (futureCardIds.contains(dataEntity.getDataEntity().getLong(Fa.id("realcard")))) {
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
}
