/*
 * Checks and, where asked, fills the profit center on a bill header or on each row of one entry
 * collection, depending on whether the bill's business org has the profit center parameter
 * switched on. The constructor fixes which fields are read. validate batch-loads per-org open
 * flags and, when any org is open and cost-center filling is requested, a
 * cost-center-to-profit-center map; it then hands every header or row to fillDataAndCheckData.
 * That method validates a filled value, derives one from the cost center or the org mapping, or
 * rejects a value on a closed org. The enabled profit center ids and the org mappings are loaded
 * lazily into instance fields on first need, for all batch orgs at once, and reused for every
 * later bill and row.
 */
package kd.fi.fa.opplugin.validator;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 校验并填充利润中心
 */
public class FaProfitCenterValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(FaProfitCenterValidator.class);
    /**
     * Field name of the business org on the bill header; every row of a bill is checked against
     * its header's org.
     */
    private final String orgKey;


    private final String costCenterKey;
    private final String profitCenterKey;
    /**
     * Names the entry collection, or is null for header mode; it hides the entityKey inherited
     * from AbstractValidator, so in this class it never holds the bill type.
     */
    private final String entityKey;
    /**
     * When true, an empty profit center is filled from the cost center or the org mapping; when
     * false, an empty field on an open org passes with nothing filled or reported.
     */
    private final boolean costCenterRequired;

    // 业务组织ID - 利润中心，缓存以避免重复查询
    private Map<Long, DynamicObject> orgIdMappingProfitCenterMap = null;
    // 业务组织ID - 可用利润中心ID，缓存以避免重复查询
    private Map<Long, List<Long>> orgIdEnableProfitCenterIdsMap = null;

    /**
     * 通用检验利润中心（支持单据和分录）
     * @param orgKey 组织标识
     * @param costCenterField 成本中心标识
     * @param profitCenterField 利润中心标识
     * @param entityKey 分录标识 (传null则视为单据)
     * @param costCenterRequired 是否根据成本中心自动填充利润中心
     */
    public FaProfitCenterValidator(String orgKey, String costCenterField, String profitCenterField, String entityKey, boolean costCenterRequired) {
        this.orgKey = orgKey;
        this.costCenterKey = costCenterField;
        this.profitCenterKey = profitCenterField;
        this.entityKey = entityKey;
        this.costCenterRequired = costCenterRequired;
    }

    @Override
    public void validate() {
        // Reads the inherited dataEntities array directly; the set drops duplicate orgs, so each
        // org's flags are fetched once.
        Set<Long> orgIds = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id(orgKey))).collect(Collectors.toSet());
        String openProCenterNoDataMsg = ResManager.loadKDString("当前组织已启用利润中心系统参数，利润中心字段必录。", "FaProfitCenterValidator_0", "fi-fa-opplugin", new Object[0]);
        String openProCenterDataNotValidatorMsg = ResManager.loadKDString("利润中心不在可选范围内，请重新选择。", "FaProfitCenterValidator_1", "fi-fa-opplugin", new Object[0]);
        // The entry version carries a %s that receives the 1-based row number, while the header
        // message has no placeholder.
        String openProCenterData4EntryNotValidatorMsg = ResManager.loadKDString("单据体第%s行，利润中心不在可选范围内，请重新选择。", "FaProfitCenterValidator_3", "fi-fa-opplugin", new Object[0]);
        String closeProCenterHasValueMsg = ResManager.loadKDString("当前组织未开启利润中心系统参数，不允许填写利润中心。", "FaProfitCenterValidator_2","fi-fa-opplugin", new Object[0]);
        Map<Long, Boolean> orgId2IsOpenResult = FaProfitCenterUtils.batchCheckOrgOpenProfitCenter(orgIds);
        // 成本中心id - 利润中心
        Map<Long, DynamicObject> costCenter2ProfitCenterIdMap = new HashMap<>(FaUtils.getInitialCapacity43(16));
        // The cost center map is built only when at least one org is open and filling is on;
        // otherwise it stays empty, which just means no cost-center match later.
        if (orgId2IsOpenResult.containsValue(true) && costCenterRequired) {
            costCenter2ProfitCenterIdMap = getProfitCenter4CostCenter();
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong(Fa.id(orgKey));
            Boolean isOpen  = orgId2IsOpenResult.get(orgId);
            if (entityKey != null) {
                DynamicObjectCollection entryEntities = bill.getDynamicObjectCollection(entityKey);
                // i is incremented before the call, so the first row is reported as row 1.
                int i = 0;
                for (DynamicObject entity : entryEntities) {
                    i++;
                    fillDataAndCheckData(orgIds, openProCenterNoDataMsg, openProCenterData4EntryNotValidatorMsg, closeProCenterHasValueMsg, costCenter2ProfitCenterIdMap, dataEntity, entity, orgId, isOpen, i);
                }
            }else {
                // -1 marks header mode, which selects the message without a placeholder.
                fillDataAndCheckData(orgIds, openProCenterNoDataMsg, openProCenterDataNotValidatorMsg, closeProCenterHasValueMsg, costCenter2ProfitCenterIdMap, dataEntity, bill, orgId, isOpen, -1);
            }
        }
    }

    /**
     * 填充数据并校验
     * @param index 分录行号，单据头为-1
     */
    private void fillDataAndCheckData(Set<Long> orgIds, String openProCenterNoDataMsg, String openProCenterDataNotValidatorMsg, String closeProCenterHasValueMsg, Map<Long, DynamicObject> costCenter2ProfitCenterIdMap, ExtendedDataEntity dataEntity, DynamicObject bill, long orgId, Boolean isOpen, int index) {
        if (isOpen) {
            DynamicObject profitCenter = bill.getDynamicObject(profitCenterKey);
            // 利润中心为空，并且需要根据成本中心自动填写利润中心
            if (profitCenter == null && costCenterRequired) {
                DynamicObject costCenter = bill.getDynamicObject(costCenterKey);
                if (costCenter != null) {
                    long costCenterId = costCenter.getLong("id");
                    if (costCenter2ProfitCenterIdMap != null && costCenter2ProfitCenterIdMap.containsKey(costCenterId)) {
                        profitCenter = costCenter2ProfitCenterIdMap.get(costCenterId);
                        log.info("profit center by cost center, profit center id is:{}", profitCenter == null ? -1 : profitCenter.getLong("id"));
                    }
                }
                // A cost-center profit center that is not enabled for the org is not reported; it
                // falls through to the org mapping below.
                if (profitCenter != null) {
                    // 判断利润中心是否在可用范围内
                    if (orgIdEnableProfitCenterIdsMap == null) {
                        // 如果缓存为空，则进行查询
                        orgIdEnableProfitCenterIdsMap = FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds(orgIds);
                    }
                    // getOrDefault gives an empty list for orgs with no enabled centers, so the
                    // check fails instead of throwing.
                    if (orgIdEnableProfitCenterIdsMap.getOrDefault(orgId, new ArrayList<>()).contains(profitCenter.getLong("id"))) {
                        // Both the reference and the id field named by Fa.id(profitCenterKey) are
                        // set, so the bill carries the chosen center in both forms.
                        bill.set(profitCenterKey, profitCenter);
                        bill.set(Fa.id(profitCenterKey), profitCenter.getLong("id"));
                        log.info("profit center by cost center and check success, profit center id is:{}", profitCenter.getLong("id"));
                        return;
                    }
                }
                if (orgIdMappingProfitCenterMap == null) {
                    orgIdMappingProfitCenterMap = FaProfitCenterUtils.batchGetProfitCenterMapping4OrgIds(orgIds);
                }
                profitCenter = orgIdMappingProfitCenterMap.get(orgId);
                log.info("profit center by org mapping, profit center id is:{}", profitCenter == null ? -1 : profitCenter.getLong("id"));
                // A missing mapping and a mapping not enabled for the org both report the "field
                // required" message, not the out-of-range one.
                if (profitCenter == null) {
                    addErrorMessage(dataEntity, openProCenterNoDataMsg);
                    return;
                }
                if (orgIdEnableProfitCenterIdsMap == null) {
                    // 如果缓存为空，则进行查询
                    orgIdEnableProfitCenterIdsMap = FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds(orgIds);
                }
                List<Long> enableProfitCenterIds = orgIdEnableProfitCenterIdsMap.get(orgId);
                if (enableProfitCenterIds == null || !enableProfitCenterIds.contains(profitCenter.getLong("id"))) {
                    addErrorMessage(dataEntity, openProCenterNoDataMsg);
                    return;
                }
                bill.set(profitCenterKey, profitCenter);
                bill.set(Fa.id(profitCenterKey), profitCenter.getLong("id"));
                log.info("profit center fill end, profit center id is:{}", profitCenter.getLong("id"));
            } else if (profitCenter != null) {
                // 判断利润中心是否在可用范围内
                if (orgIdEnableProfitCenterIdsMap == null) {
                    // 如果缓存为空，则进行查询
                    orgIdEnableProfitCenterIdsMap = FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds(orgIds);
                }
                List<Long> enableProfitCenterIds = orgIdEnableProfitCenterIdsMap.get(orgId);
                if (enableProfitCenterIds == null || !enableProfitCenterIds.contains(profitCenter.getLong("id"))) {
                    // Example: a disabled center on the third entry row yields the entry message
                    // with 3, while the header passes -1 and gets the plain message.
                    String errorMsg = index == -1 ? openProCenterDataNotValidatorMsg: String.format(openProCenterDataNotValidatorMsg, index);
                    addErrorMessage(dataEntity, errorMsg);
                }
            }

        } else {
            // On a closed org any filled value is an error, and the value is left in place.
            if (bill.getDynamicObject(profitCenterKey) != null) {
                addErrorMessage(dataEntity, closeProCenterHasValueMsg);
            }
        }
    }

    /**
     * 获取成本中心拓展的利润中心
     * @return key 成本中心id, value 利润中心
     */
    private Map<Long, DynamicObject> getProfitCenter4CostCenter() {
        // 收集需要另行查询利润中心的成本中心id
        Set<Long> costCenterIds = new HashSet<>(FaUtils.getInitialCapacity43(dataEntities.length));
        Map<Long, DynamicObject> costCenter2ProfitCenterIdMap = new HashMap<>(FaUtils.getInitialCapacity43(dataEntities.length));
        // Only headers or rows with an empty profit center and a filled cost center contribute;
        // the helper below decides how each is resolved.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (entityKey != null) {
                DynamicObjectCollection entryEntities = bill.getDynamicObjectCollection(entityKey);
                for (DynamicObject entity : entryEntities) {
                    getProfitCenter4CostCenter(costCenterIds, costCenter2ProfitCenterIdMap, entity);
                }
            }else {
                getProfitCenter4CostCenter(costCenterIds, costCenter2ProfitCenterIdMap, bill);
            }
        }

        // Cost centers whose entity type lacks a profitcenter property are resolved in one batch
        // query; putAll lets the query results replace any earlier entry with the same id.
        if (!costCenterIds.isEmpty()) {
            Map<Long, DynamicObject> additional = FaProfitCenterUtils.getProfitCenter4CostCenterIds(costCenterIds);
            costCenter2ProfitCenterIdMap.putAll(additional);
        }
        return costCenter2ProfitCenterIdMap;
    }

    /**
     * Takes the profit center straight from the cost center when its entity type has a
     * "profitcenter" property, and otherwise queues the cost center id for the batch query. Rows
     * that already have a profit center are skipped, because filling only ever happens for empty
     * fields.
     */
    private void getProfitCenter4CostCenter(Set<Long> costCenterIds, Map<Long, DynamicObject> costCenter2ProfitCenterIdMap, DynamicObject bill) {
        DynamicObject profitCenter = bill.getDynamicObject(profitCenterKey);
        if (profitCenter == null) {
            DynamicObject costCenter = bill.getDynamicObject(costCenterKey);
            if (costCenter != null) {
                // If the property exists but holds null, the cost center goes into neither
                // collection, so it gets no mapping and the org mapping is used instead.
                boolean hasProfitCenterProp = costCenter.getDataEntityType().getProperties().containsKey("profitcenter");
                if (hasProfitCenterProp) {
                    DynamicObject profitCenter4CostCenter = costCenter.getDynamicObject("profitcenter");
                    if (profitCenter4CostCenter != null) {
                        costCenter2ProfitCenterIdMap.put(costCenter.getLong("id"), profitCenter4CostCenter);
                    }
                }else {
                    costCenterIds.add(costCenter.getLong("id"));
                }
            }
        }
    }

}
