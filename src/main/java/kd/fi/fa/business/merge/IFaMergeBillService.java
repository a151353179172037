package kd.fi.fa.business.merge;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Services of the merge bill (fa_mergebill).
 */
public interface IFaMergeBillService {
    /**
     * For the cards (real card master ids) merged by an audited merge bill, the latest merge
     * period, keyed "depreuseId_masterId".
     */
    Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIds);
}
