/*
 * Blocks change bills that would leave a real card's asset category different from its financial
 * cards' categories, unless the org parameter allowAssetCatDifferent is on. For each bill,
 * validateSingleBill gathers the after-values of real and financial assetcat rows, keyed by real
 * card master id. It then loads the stored real category and current financial cards for those
 * masters. The resulting real category is compared with every changed financial category, and with
 * every unchanged one when the real category itself changes. The first mismatch adds one error and
 * stops checking that bill.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产类别一致性校验
 */
public class FaChangeBillAssetCatConsistencyValidator extends AbstractValidator {

    /**
     * Field keys as stored in the entry's field column; rows for any other field are ignored.
     */
    private static final String REAL_ASSET_CAT_FIELD = "fa_card_real.assetcat";
    private static final String FIN_ASSET_CAT_FIELD = "fa_card_fin.assetcat";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject changeBill = dataEntity.getDataEntity();

            //校验当前核算组织是否允许不一致
            long orgId = changeBill.getLong(Fa.id("org"));
            // Read per bill using only the org id; when true, the bill is not checked at all.
            Boolean allowAssetCatDifferent = FaBillParamUtils.getBooleanValueV2(orgId, null, null, "allowAssetCatDifferent");
            if (allowAssetCatDifferent) {
                continue;
            }

            validateSingleBill(dataEntity, changeBill);
        }
    }

    /**
     * 校验单个单据
     */
    private void validateSingleBill(ExtendedDataEntity dataEntity, DynamicObject changeBill) {
        DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
        if (fieldEntry == null || fieldEntry.isEmpty()) {
            return;
        }

        //收集变更的资产类别信息
        Map<Long, Long> realCatChanges = new HashMap<>(4);
        Map<Long, List<Long>> finCatChanges = new HashMap<>(4);
        // Financial card ids already covered by finCatChanges, used later so their stored
        // categories are not checked a second time.
        Map<Long, Set<Long>> changedFinCardIds = new HashMap<>(4);

        //从分录中提取变更信息
        for(DynamicObject entry : fieldEntry) {
            String field = entry.getString("field");

            if (!REAL_ASSET_CAT_FIELD.equals(field) && !FIN_ASSET_CAT_FIELD.equals(field)) {
                continue;
            }

            long realCardMasterId = entry.getDynamicObject("realcard1").getLong("masterid");
            // Rows with a zero master id, or with an after-value that does not parse to a non-zero
            // id, take no part in the check.
            if (realCardMasterId == 0) {
                continue;
            }

            Object afterValue = entry.get("aftervalue");
            long afterCatId = parseAssetCatId(afterValue);
            if (afterCatId == 0) {
                continue;
            }

            if (REAL_ASSET_CAT_FIELD.equals(field)) {
                realCatChanges.put(realCardMasterId, afterCatId);
            } else {
                finCatChanges.computeIfAbsent(realCardMasterId, k -> new ArrayList<>()).add(afterCatId);

                //记录变更的财务卡片ID
                DynamicObject finCardObj = entry.getDynamicObject("fincard1");
                if (finCardObj != null) {
                    changedFinCardIds.computeIfAbsent(realCardMasterId, k -> new HashSet<>()).add(finCardObj.getLong("id"));
                }
            }
        }

        //没有相关变更，跳过
        if (realCatChanges.isEmpty() && finCatChanges.isEmpty()) {
            return;
        }

        //合并所有涉及的实物卡片ID
        Set<Long> allMasterIds = new HashSet<>();
        allMasterIds.addAll(realCatChanges.keySet());
        allMasterIds.addAll(finCatChanges.keySet());

        //查询数据库当前数据
        Map<Long, Long> realCardCatMap = queryRealCardAssetCat(allMasterIds);
        Map<Long, Map<Long, Long>> finCardDetailMap = queryFinCardAssetCatDetail(allMasterIds);

        //校验一致性
        for (Long masterId : allMasterIds) {
            long afterRealCatId;
            if (realCatChanges.containsKey(masterId)) {
                afterRealCatId = realCatChanges.get(masterId);
            } else {
                // When only financial categories change, the real card's stored category is the
                // target; a master with no stored row gets 0 and is skipped.
                Long currentRealCat = realCardCatMap.get(masterId);
                afterRealCatId = currentRealCat != null ? currentRealCat : 0;
            }

            if (afterRealCatId == 0) {
                continue;
            }

            Map<Long, Long> currentFinCards = finCardDetailMap.getOrDefault(masterId, new HashMap<>(0));
            Set<Long> changedIds = changedFinCardIds.getOrDefault(masterId, new HashSet<>(0));

            List<Long> changedFinCats = finCatChanges.get(masterId);
            if (changedFinCats != null) {
                for (Long afterFinCatId : changedFinCats) {
                    // Example: the real category is changed to 5 and a financial row to 6; 6 != 5
                    // adds one error, and the bill's remaining masters are not checked.
                    if (afterFinCatId != afterRealCatId) {
                        this.addErrorMessage(dataEntity, getErrorMsg());
                        return;
                    }
                }
            }

            //检查未变更的财务卡片
            if (realCatChanges.containsKey(masterId)) {
                for (Map.Entry<Long, Long> finEntry : currentFinCards.entrySet()) {
                    long finCardId = finEntry.getKey();

                    if (changedIds.contains(finCardId)) {
                        continue;//已变更的财务卡片已在上面检查过
                    }

                    long currentFinCatId = finEntry.getValue();
                    if (currentFinCatId != afterRealCatId) {
                        this.addErrorMessage(dataEntity, getErrorMsg());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Null, blank or non-numeric input gives 0, which the caller treats as having no usable
     * category.
     */
    private long parseAssetCatId(Object value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 查询实物卡片的资产类别
     */
    private Map<Long, Long> queryRealCardAssetCat(Set<Long> masterIds) {
        // Only rows with isbak "0" are read; if several such rows share a master, the last one
        // read wins in the map.
        String selectFields = Fa.comma("masterid", "assetcat");
        QFilter[] filters = new QFilter[]{
                new QFilter("masterid", "in", masterIds),
                new QFilter("isbak", "=", "0")
        };

        DynamicObjectCollection results = QueryServiceHelper.query("fa_card_real", selectFields, filters);
        Map<Long, Long> map = new HashMap<>(results.size());
        for (DynamicObject obj : results) {
            map.put(obj.getLong("masterid"), obj.getLong("assetcat"));
        }
        return map;
    }

    /**
     * 查询财务卡片的资产类别详情
     */
    private Map<Long, Map<Long, Long>> queryFinCardAssetCatDetail(Set<Long> masterIds) {
        String selectFields = Fa.comma("id", "realcardmasterid", "assetcat");
        // Restricted to financial cards whose endperiod equals the constant below; results are
        // grouped as master id to (financial card id to category).
        QFilter[] filters = new QFilter[]{
                new QFilter("realcardmasterid", "in", masterIds),
                new QFilter("endperiod", "=", 99999999999L)
        };

        DynamicObjectCollection results = QueryServiceHelper.query("fa_card_fin", selectFields, filters);
        // Masters with no matching financial card get no entry, which the caller replaces with an
        // empty map.
        Map<Long, Map<Long, Long>> map = new HashMap<>(masterIds.size());
        for (DynamicObject obj : results) {
            long masterId = obj.getLong("realcardmasterid");
            long finCardId = obj.getLong("id");
            long catId = obj.getLong("assetcat");
            map.computeIfAbsent(masterId, k -> new HashMap<>()).put(finCardId, catId);
        }
        return map;
    }

    private String getErrorMsg() {
        return ResManager.loadKDString("参数“允许资产类别与资产类别（财务）不一致”未开启，资产类别与资产类别（财务）必须保持一致。",
                "FaChangeBillAssetCatConsistencyValidator_0", "fi-fa-opplugin", new Object[0]);
    }

}
