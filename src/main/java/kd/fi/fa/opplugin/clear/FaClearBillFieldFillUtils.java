/*
 * Fills in a missing depreciation rule on each clear bill entry, taken from the asset policy for
 * the entry's financial card book and asset category. Entries that already hold a rule are left
 * unchanged.
 */
package kd.fi.fa.opplugin.clear;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;

/**
 * 清理单字段填入值
 */
public class FaClearBillFieldFillUtils {

    /**
     * The class offers only static methods and cannot be instantiated.
     */
    private FaClearBillFieldFillUtils() {
    }

    /**
     * 填入折旧规则
     */
    public static void processDepreRule(final DynamicObject dataEntity) {
        final DynamicObjectCollection clearEntry = dataEntity.getDynamicObjectCollection("detail_entry");
        for (DynamicObject entry : clearEntry) {
            final DynamicObject depreRule = entry.getDynamicObject("deprerule");
            if (depreRule != null) {
                continue;
            }

            // Entries without a card or category, or with no policy found, stay without a rule; a
            // policy whose clear rule id is 0 sets nothing.
            final DynamicObject finCard = entry.getDynamicObject("fincard");
            if (finCard != null) {
                final long assetBookId = finCard.getLong("assetbook_id");
                final DynamicObject assetCat = finCard.getDynamicObject("assetcat");
                if (assetCat != null) {
                    final AssetPolicyEntryModel policy = AssetPolicyHelper.getAssetPolicyEntryModelByBook(assetBookId, assetCat.getLong("id"));
                    if (policy != null) {
                        final long clearDepreRuleId = policy.getClearDepreRuleId();
                        if (clearDepreRuleId != 0L) {
                            entry.set("deprerule", clearDepreRuleId);
                        }
                    }

                }
            }
        }
    }
}
