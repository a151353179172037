/*
 * Blocks bills that use asset books of the abandoned or tax-depreciation type, or strips those
 * entry rows when a bill parameter allows it. validate first gathers the org ids of all bills and
 * loads "orgId_bookId" keys for such books. It then reads the parameter named by paramKey for
 * those orgs plus org 0, building an org-to-flag map. It picks the entry collection and book field
 * for the current entityKey and checks every bill: header-only bills are rejected on a match,
 * while entry bills either lose the matching rows or are rejected.
 */
package kd.fi.fa.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 校验单据中是否存在废弃状态账簿或税务折旧账簿的记录或分录
 */
public class FaExitTaxEntriesValidator extends AbstractValidator {
    /**
     * Name of the bill parameter whose boolean "value" decides, per org, whether matching entries
     * are removed instead of reported.
     */
    private static final String paramKey = "Delete_Abd&DeprTax_Rec";

    @Override
    public void validate() {
        Set<Long> orgIds = Arrays.stream(getDataEntities())
                .map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getLong(Fa.id("org")))
                .collect(Collectors.toSet());

        FaAssetBookDataUpgradeLogUtils.checkCapitDateUpgradeStatus(orgIds);
        // 根据组织ID获取，所有帐簿类型为废弃帐簿、税务折旧帐簿的ID
        Set<String> orgDepreIds = FaBizUtils.loadAbandonAndTaxBooksByOrgIds(orgIds);
        // With no such books in any org nothing can match, so the parameter lookup and the bill
        // loop are skipped.
        if (orgDepreIds.isEmpty()) return;
        List<QFilter> qFilters = new ArrayList<>(2);
        Map<Long, Boolean> resultMap = new HashMap<>(orgIds.size());
        // Org 0 is added after the book lookup, so it widens only the parameter query and, in the
        // all-org case below, also gets a true entry in resultMap.
        orgIds.add(0L);
        qFilters.add(new QFilter("org", "in", orgIds));
        DynamicObjectCollection params = FaBillParamUtils.query(paramKey, qFilters);
        if (null != params) {
            // Only the first returned record is examined: if its org reference is null it is taken
            // as one setting for every org, where true marks all orgs in orgIds and false leaves
            // resultMap empty.
            Optional<DynamicObject> optional = params.stream().findFirst().filter(firstParam -> null == firstParam.getDynamicObject("org"));
            if (optional.isPresent()) {
                DynamicObject param = optional.get();
                if (param.getBoolean("value")) {
                    for (Long orgId : orgIds) {
                        resultMap.put(orgId, Boolean.TRUE);
                    }
                }
            } else {
                // Otherwise each returned record maps its own org id to its value.
                resultMap = params.stream().collect(Collectors.toMap(v -> v.getLong(Fa.id("org")), v -> v.getBoolean("value")));
            }
        }

        String name = "depreuse";
        // entryName stays empty for any entityKey not listed below, which sends those bills to the
        // header check on the field "depreuse".
        String entryName = "";
        switch (entityKey) {
            case "fa_clearbill":
                entryName = "detail_entry";
                name = "depreuse";
                break;
            case "fa_change_dept":
                entryName = "fieldentry";
                name = "depreuse1";
                break;
            case "fa_assetsplitbill":
                entryName = "assetsplitentry";
                name = "bef_depreuse";
                break;
            case "fa_mergebill":
                entryName = "inentryentity";
                name = "indepreuse";
                break;
            case "fa_restartrealbill":
                entryName = "restartentity";
                name = "entitydepreuse";
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bizBill = dataEntity.getDataEntity();
            long orgId = bizBill.getLong(Fa.id("org"));

            if (StringUtils.isEmpty(entryName)) {
                // Keys are built the same way as the orgDepreIds entries; for example, org 100 and
                // book 7 give "100_7".
                String key = orgId + "_" + bizBill.getLong(Fa.id(name));
                if (orgDepreIds.contains(key)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("存在废弃状态账簿或税务折旧账簿记录，不允许提交。", "FaExitTaxEntriesValidator_1", "fi-fa-opplugin", new Object[0]));
                }
            } else {
                DynamicObjectCollection entries = bizBill.getDynamicObjectCollection(entryName);
                // 参数已开启则移除相关分录后通过检查，否则存在相关分录时报错
                String finalDepreUseName = name;
                // An org counts as enabled only when resultMap holds it with a value that is not
                // FALSE; orgs missing from the map go to the reporting branch. removeIf edits the
                // bill's own entry collection, so the matching rows are gone from the bill after
                // validation rather than only skipped.
                if (resultMap.containsKey(orgId) && !Boolean.FALSE.equals(resultMap.get(orgId))) {
                    entries.removeIf(v -> orgDepreIds.contains(orgId + "_" + v.getLong(Fa.id(finalDepreUseName))));
                } else {
                    long count = entries.stream().filter(v -> orgDepreIds.contains(orgId + "_" + v.getLong(Fa.id(finalDepreUseName)))).count();
                    if (count > 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("存在废弃状态账簿或税务折旧账簿分录，不允许提交。", "FaExitTaxEntriesValidator_0", "fi-fa-opplugin", new Object[0]));

                    }
                }
            }
        }
    }

}
