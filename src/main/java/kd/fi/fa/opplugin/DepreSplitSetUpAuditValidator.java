/*
 * Checks, before split setups are audited, that no card already has an audited setup of the same
 * depreciation use beginning later, and that no summary from the begin period on, which the audit
 * rebuilds, has a voucher.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.depresetup.AbstractDepreSplitSetupValidator;

/**
 * First fills cardIds and groupMap from the setups, then runs the base-class future-setup check
 * and the per-group voucher check. One setup can receive errors from both.
 */
public class DepreSplitSetUpAuditValidator extends AbstractDepreSplitSetupValidator {

    @Override
    public void validate() {
        Set<Long> cardIds = new HashSet<>(dataEntities.length);
        Map<String, List<ExtendedDataEntity>> groupMap = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject setup = dataEntity.getDataEntity();
            cardIds.add(setup.getLong(Fa.id("realcard")));
            // The key is org_depreuse_beginperiod, for example "10_20_30". Because all three are
            // numeric ids, splitting on "_" later gives exactly three parts. Setups that share a
            // key share one voucher lookup.
            String key = setup.getLong(Fa.id("org")) + "_" + setup.getLong(Fa.id("depreuse")) + "_" + setup.getLong(Fa.id("beginperiod"));
            groupMap.computeIfAbsent(key, k -> new ArrayList<>()).add(dataEntity);
        }
        // Receives every group and every card of the batch together with the message to add.
        validateFutureSetup(groupMap, cardIds, ResManager.loadKDString("存在后续期间的已审核折旧分摊设置，无法审核。",
                "DepreSplitSetUpAuditValidator_0", "fi-fa-opplugin"));
        for (Map.Entry<String, List<ExtendedDataEntity>> group : groupMap.entrySet()) {
            String[] keys = group.getKey().split("_");
            // The parts are parsed back in key order (org, depreciation use, begin period). If
            // hasVoucher returns true, every setup in that group gets the error.
            if (FaDepreUtil.hasVoucher(Long.parseLong(keys[0]), Long.parseLong(keys[1]), Long.parseLong(keys[2]), true)) {
                for (ExtendedDataEntity dataEntity : group.getValue()) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("受影响的折旧汇总已生成凭证，不允许审核。",
                            "DepreSplitSetUpAuditValidator_1", "fi-fa-opplugin"));
                }
            }
        }
    }
}
