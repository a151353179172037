/*
 * Checks that every financial card of a merged asset card has a profit center that fits its
 * organization's profit-center setting. validate loads each card's financial cards once through
 * getFinCards and batch-reads which organizations have the setting on. Only when at least one
 * organization has it on does it pre-resolve profit centers for the cost centers of financial
 * cards that lack one. The per-organization mapping and the enabled-profit-center lists are
 * fetched lazily, at most once each, for all organizations together. Failures are reported per
 * asset card with addErrorMessage, and nothing is written back to the financial cards.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * 校验资产卡片对应财务卡片的利润中心
 *
 */
public class FaAssetCardProfitCenterValidator extends AbstractValidator {
    /**
     * Only cards whose mergedcard flag is set are checked; other cards pass untouched. With the
     * setting on, a profit center already on a financial card must be in the organization's
     * enabled list. A missing one is derived first from the cost center and then from the
     * organization's default mapping, and the card fails only if neither yields an enabled profit
     * center. With the setting off, any profit center is an error. One asset card can collect
     * several messages, one per failing financial card.
     */
    @Override
    public void validate() {
        Set<Long> orgIds = Arrays.stream(this.dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toSet());
        Map<Long, Boolean> orgId2IsOpenResult = FaProfitCenterUtils.batchCheckOrgOpenProfitCenter(orgIds);
        Map<Long, List<DynamicObject>> realCardId2FinCard = getFinCards();
        // Stays empty when no organization has the setting on, because every read from it sits
        // inside the isOpen branch.
        Map<Long, DynamicObject> costCenter2ProfitCenterIdMap = new HashMap<>(FaUtils.getInitialCapacity43(16));
        if (orgId2IsOpenResult.containsValue(true)) {
            costCenter2ProfitCenterIdMap = getProfitCenter4CostCenter(realCardId2FinCard);
        }
        // Loaded on first need below and reused for every later card, so each batch query runs at
        // most once per validation.
        Map<Long, DynamicObject> orgIdMappingProfitCenterMap = null;
        Map<Long, List<Long>> orgIdEnableProfitCenterIdsMap = null;
        //当前组织已启用利润中心系统参数，利润中心字段必录。
        String openProCenterNoDataMsg = ResManager.loadKDString("当前组织已启用利润中心系统参数，利润中心字段必录。",
                "FaProfitCenterValidator_0", "fi-fa-opplugin", new Object[0]);
        //利润中心不在可选范围内，请重新选择。
        String openProCenterDataNotValidatorMsg = ResManager.loadKDString("利润中心不在可选范围内，请重新选择。",
                "FaProfitCenterValidator_1", "fi-fa-opplugin", new Object[0]);
        //当前组织未开启利润中心系统参数，不允许填写利润中心。
        String closeProCenterHasValueMsg = ResManager.loadKDString("当前组织未开启利润中心系统参数，不允许填写利润中心。",
                "FaProfitCenterValidator_2", "fi-fa-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject assetCard = dataEntity.getDataEntity();
            if (assetCard.getBoolean("mergedcard")) {
                long orgId = assetCard.getLong(Fa.id("org"));
                Boolean isOpen = orgId2IsOpenResult.get(orgId);
                Long realCardId = assetCard.getLong("id");
                List<DynamicObject> finCards = realCardId2FinCard.get(realCardId);
                for (DynamicObject finCard : finCards) {
                    if (isOpen) {
                        DynamicObject profitCenter = finCard.getDynamicObject("profitcenter");
                        if (profitCenter == null) {
                            DynamicObject costCenter = finCard.getDynamicObject("fincostcenter");
                            if (costCenter != null) {
                                long costCenterId = costCenter.getLong("id");
                                // The derived profit center is used only for checking here; the
                                // financial card's own field stays empty.
                                profitCenter = costCenter2ProfitCenterIdMap.get(costCenterId);
                            }
                            if (profitCenter != null) {
                                if (orgIdEnableProfitCenterIdsMap == null) {
                                    orgIdEnableProfitCenterIdsMap = FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds(orgIds);
                                }
                                // A profit center derived from the cost center that is enabled for
                                // the organization is accepted, and the check for this financial
                                // card ends.
                                if (orgIdEnableProfitCenterIdsMap.getOrDefault(orgId, new ArrayList<>()).contains(profitCenter.getLong("id"))) {
                                    continue;
                                }
                            }
                            if (orgIdMappingProfitCenterMap == null) {
                                orgIdMappingProfitCenterMap = FaProfitCenterUtils.batchGetProfitCenterMapping4OrgIds(orgIds);
                            }
                            // Otherwise the organization's mapped profit center is used instead.
                            // For example, an organization with no mapping gets the required-field
                            // message even when its cost center resolved to a profit center
                            // outside the enabled list.
                            profitCenter = orgIdMappingProfitCenterMap.get(orgId);
                            if (profitCenter == null) {
                                // 当前组织已启用利润中心系统参数，利润中心字段必录。
                                this.addErrorMessage(dataEntity, openProCenterNoDataMsg);
                                continue;
                            }
                            if (orgIdEnableProfitCenterIdsMap == null) {
                                orgIdEnableProfitCenterIdsMap = FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds(orgIds);
                            }
                            if (!orgIdEnableProfitCenterIdsMap.getOrDefault(orgId, new ArrayList<>()).contains(profitCenter.getLong("id"))) {
                                //当前组织已启用利润中心系统参数，利润中心字段必录。
                                this.addErrorMessage(dataEntity, openProCenterNoDataMsg);
                            }
                            continue;
                        }
                        if (orgIdEnableProfitCenterIdsMap == null) {
                            orgIdEnableProfitCenterIdsMap = FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds(orgIds);
                        }
                        List<Long> enableProfitCenterIds = orgIdEnableProfitCenterIdsMap.get(orgId);
                        // A profit center entered on the card is checked only against the enabled
                        // list of the card's own organization.
                        if (!enableProfitCenterIds.contains(profitCenter.getLong("id"))) {
                            // 利润中心不在可选范围内，请重新选择。
                            this.addErrorMessage(dataEntity, openProCenterDataNotValidatorMsg);
                        }
                        continue;
                    }
                    if (finCard.getDynamicObject("profitcenter") != null) {
                        //当前组织未开启利润中心系统参数，不允许填写利润中心。
                        this.addErrorMessage(dataEntity, closeProCenterHasValueMsg);
                    }
                }
            }
        }
    }

    /**
     * Gathers the fincard references from every finentry row of all cards in the batch and
     * resolves them in one call to FaAssetCardUtils.getFinCardsForOperate with this operation's
     * option. The results are grouped by their realcard id, which validate and
     * getProfitCenter4CostCenter match against each asset card's id.
     */
    private Map<Long, List<DynamicObject>> getFinCards(){
        List<DynamicObject> assetCardFinList = new ArrayList<>(FaUtils.getInitialCapacity43(this.getDataEntities().length));
        for (ExtendedDataEntity dy : this.getDataEntities()) {
            DynamicObjectCollection assetCardFins = dy.getDataEntity().getDynamicObjectCollection("finentry");
            for (DynamicObject entry : assetCardFins) {
                DynamicObject finCard = entry.getDynamicObject("fincard");
                assetCardFinList.add(finCard);
            }
        }
        DynamicObject[] finCards = FaAssetCardUtils.getFinCardsForOperate(this.getOption(), null, assetCardFinList);
        Map<Long, List<DynamicObject>> realCardId2FinCards = new HashMap<>(FaUtils.getInitialCapacity43(finCards.length));
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            realCardId2FinCards.computeIfAbsent(realCardId, k -> new ArrayList<>()).add(finCard);
        }
        return realCardId2FinCards;
    }

    /**
     * Collects cost center ids only from financial cards with no profit center, across all cards
     * in the batch regardless of mergedcard. It resolves them to profit centers with a single
     * FaProfitCenterUtils call keyed by cost center id.
     */
    private Map<Long, DynamicObject> getProfitCenter4CostCenter(Map<Long, List<DynamicObject>> realCardId2FinCard) {
        Set<Long> costCenterIds = new HashSet<>(FaUtils.getInitialCapacity43(this.dataEntities.length));
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            long realCardId = bill.getLong("id");
            List<DynamicObject> finCards = realCardId2FinCard.get(realCardId);
            for (DynamicObject finCard : finCards) {
                DynamicObject profitCenter = finCard.getDynamicObject("profitcenter");
                if (profitCenter == null) {
                    DynamicObject costCenter = finCard.getDynamicObject("fincostcenter");
                    if (costCenter != null) {
                        costCenterIds.add(costCenter.getLong("id"));
                    }
                }
            }
        }
        return FaProfitCenterUtils.getProfitCenter4CostCenterIds(costCenterIds);
    }
}
