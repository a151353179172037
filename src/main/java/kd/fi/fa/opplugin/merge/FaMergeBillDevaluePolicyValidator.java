/*
 * The impairment of merged cards goes with them: each inbound entry's impairment (indecval) must
 * not be less than the impairment of the outbound financial cards merged into it. Skipped for
 * tax-depreciation business.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.Fa;

public class FaMergeBillDevaluePolicyValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        // First pass gathers the outbound financial card ids of all bills, so their impairments
        // come from one query rather than one query per entry.
        Set<Long> finCardIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject inEntry : dataEntity.getDataEntity().getDynamicObjectCollection("inentryentity")) {
                for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                    finCardIds.add(outEntry.getLong(Fa.id("outfincard")));
                }
            }
        }
        // Maps each card id to its current decval; if an id appears twice the first value is kept.
        // A card missing from the result later counts as zero.
        Map<Long, BigDecimal> finCardId2DecVal = QueryServiceHelper.query("fa_card_fin", "id,decval",
                new QFilter("id", "in", finCardIds).toArray()).stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("decval"), (a, b) -> a));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject inEntry : dataEntity.getDataEntity().getDynamicObjectCollection("inentryentity")) {
                // Sums per inbound entry: outbound cards with decval 300 and 200 give 500, so an
                // indecval of 450 fails and one of 500 passes.
                BigDecimal outDecVal = BigDecimal.ZERO;
                for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                    outDecVal = outDecVal.add(finCardId2DecVal.getOrDefault(outEntry.getLong(Fa.id("outfincard")), BigDecimal.ZERO));
                }
                // A null indecval counts as zero, so any positive outbound impairment then fails.
                BigDecimal inDecVal = inEntry.getBigDecimal("indecval") == null ? BigDecimal.ZERO : inEntry.getBigDecimal("indecval");
                // Equal values pass. The message names the inbound entry's depreciation use and
                // gives the outbound sum in plain notation without an exponent.
                if (inDecVal.compareTo(outDecVal) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("折旧用途为“%1$s”的转入分录，转入减值准备小于被合并卡片的减值准备%2$s。",
                            "FaMergeBillDevaluePolicyValidator_0", "fi-fa-opplugin", new Object[0]),
                            inEntry.getString(Fa.dot("indepreuse", "name")), outDecVal.toPlainString()));
                }
            }
        }
    }
}
