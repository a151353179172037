/*
 * Rejects change bills whose after-change values leave required fields empty, but only for orgs
 * whose flag from SystemParamHelper.getChangeEmptyParam is true. validate loads every shared
 * lookup once for the whole batch: the per-org flags, the two required-field lists, a
 * book-to-depreciation-system map and the policy tuples for those systems. It then calls
 * checkEntryMustFields twice per bill, once for main entries and once for other entries. That
 * method matches each change item to an "aft_" column on the entry row. It gathers empty required
 * fields, plus depreciation fields that must be filled when the card's category policy requires
 * depreciation, and reports each group as a row-numbered error.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * @description 变更点校验：此必填字段校验一定要是变更后的为空！而不是变更前的为空！
 */
public class FaChangeCheckMustValidator extends AbstractValidator {

    @Override
    public void validate() {
        // When the tax-depreciation switch is on for this batch, the validator returns before any
        // check runs.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if(isTaxDepre) {
            return;
        }

        // 如果所有的企业，都没有改参数，就直接return
        List<Long> orgIdList = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toList());
        // Flags are keyed by org id; the early return below skips loading books and policies when
        // no org in the batch has its flag set.
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        boolean hasChangeNo = changeEmptyParam.values().stream().anyMatch(v->v);
        if(!hasChangeNo) {
            return;
        }
        // Both lists are matched against the change item's number, not against its changeapplykey.
        List<String> mustFields = FaChangeBillUtil.hasMustField(); // 主信息的变更项目，必填字段
        List<String> mustFields4FinCard = FaChangeBillUtil.hasMustFields4FinCard(); // 财务信息，必填字段
        Map<Long, List<DynamicObject>> orgId2AssetBooks = FaBizUtils.loadAllAssetBooksByOrgIds(orgIdList); // 获取企业所有账簿
        // 账簿ID与账簿相关的体系之间的映射
        Map<Long, Long> bookIdAndSystemIdMap = new HashMap<>(FaUtils.getInitialCapacity43(orgIdList.size()));
        // Flattens the books of all orgs into book id to depreciation-system id; the initial
        // capacity is sized from the org count, and the map grows as needed.
        for(List<DynamicObject> assetBooks: orgId2AssetBooks.values()) {
            assetBooks.forEach(assetBook-> bookIdAndSystemIdMap.put(assetBook.getLong("id"),assetBook.getLong(Fa.id("depresystem"))));
        }
        // 体系与系统体系下的“政策设置”的映射关系
        Map<Object, List<Tuple<String, DynamicObject>>> policyInfoBySystemIds = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(bookIdAndSystemIdMap.values().toArray(new Long[0]));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObject org = changeBill.getDynamicObject("org");
            // A bill without an org is skipped entirely.
            boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id"));
            if (changeNo) {
                DynamicObjectCollection itemEntries = changeBill.getDynamicObjectCollection("changeitem");
                DynamicObjectCollection mainEntries = changeBill.getDynamicObjectCollection("main_changebillentry");
                String mPrefix="m_";
                // Main entries use the "m_" column prefix and every change-item topic.
                checkEntryMustFields(dataEntity, mainEntries, itemEntries, mPrefix, mustFields,policyInfoBySystemIds,
                        bookIdAndSystemIdMap,false);
                // 其他信息
                DynamicObjectCollection otherEntries = changeBill.getDynamicObjectCollection("other_changebillentry");
                String oPrefix = "o_";
                // Other entries use the "o_" prefix, and onlyFinCard limits them to items whose
                // topic is fa_card_fin.
                checkEntryMustFields(dataEntity, otherEntries, itemEntries, oPrefix, mustFields4FinCard,policyInfoBySystemIds,
                        bookIdAndSystemIdMap,true);
            }
        }
    }

    private void checkEntryMustFields(ExtendedDataEntity dataEntity, DynamicObjectCollection entries,
                                      DynamicObjectCollection itemEntries, String prefix, List<String> mustFields,
                                      Map<Object, List<Tuple<String, DynamicObject>>> policyInfoBySystemIds,
                                      Map<Long, Long> bookIdAndSystemIdMap, boolean onlyFinCard) {
        // A null or empty entry collection produces no messages.
        if(entries== null || entries.isEmpty()) {
            return;
        }
        DynamicObjectType dynamicObjectType = entries.getDynamicObjectType();
        // The entry type's display name locates the row in both error messages.
        String entryName = dynamicObjectType.getDisplayName().getLocaleValue();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (DynamicObject entry : entries) {
            // emptyMustFields gathers required fields left empty; emptyDepreFields gathers
            // depreciation fields that are empty or zero while the card must depreciate.
            StringBuilder emptyMustFields = new StringBuilder();
            StringBuilder emptyDepreFields = new StringBuilder();
            for (DynamicObject itemEntry : itemEntries) {
                DynamicObject changeItem = itemEntry.getDynamicObject("fbasedataid");
                String topic = changeItem.getString("topic");
                String number = changeItem.getString("number");
                // 只校验财务卡片的变更项
                if(onlyFinCard && !"fa_card_fin".equals(topic)) {
                    continue;
                }
                ILocaleString name = changeItem.getLocaleString("name");
                String changeApplyKey = changeItem.getString("changeapplykey");
                // The column key defaults to the item number and is replaced by changeapplykey
                // unless that is null, empty or a single space; for example, number depremethod
                // with an empty changeapplykey on an "o_" entry gives o_aft_depremethod.
                String billField = number;
                if (changeApplyKey != null && !changeApplyKey.isEmpty() && !" ".equals(changeApplyKey) ) {
                    billField = changeApplyKey;
                }
                String key = prefix + "aft_" + billField;
                // Main and other entries carry different after-change columns, so items without a
                // matching column are ignored for this entry type.
                if(!properties.containsKey(key)) {
                    continue;
                }
                Object aftValue = entry.get(prefix + "aft_" + billField);
                String itemName = name.getLocaleValue();
                // 校验必填字段
                boolean mustFieldEmpty = mustFields.contains(number) && FaChangeBillUtil.checkEmptyField(aftValue);
                if (mustFieldEmpty) {
                    emptyMustFields.append(itemName).append("、");
                }
                DynamicObject finCard = entry.getDynamicObject(prefix+"fincard");
                if(finCard == null) {
                    continue;
                }
                long assetBookId = finCard.getLong(Fa.id("assetbook"));
                // A book missing from the map gives a null system id, so no tuples are found and
                // the depreciation checks are skipped.
                Long depreSystemId = bookIdAndSystemIdMap.get(assetBookId);
                DynamicObject assetCat = finCard.getDynamicObject("assetcat");
                String longnumber = assetCat.getString("longnumber");
                List<Tuple<String, DynamicObject>> tuples = policyInfoBySystemIds.get(depreSystemId);
                if(tuples==null) {
                    continue;
                }
                // Only an exact longnumber match counts, and the first matching policy entry
                // decides.
                List<DynamicObject> policyEntries = tuples.stream().filter(v -> v.item1.equals(longnumber)).map(v -> v.item2).collect(Collectors.toList());
                if(policyEntries.isEmpty()) {
                    continue;
                }
                DynamicObject policyEntry = policyEntries.get(0);
                // nodepre false means the category is depreciated, so the depreciation method and
                // the pre-using amount must both be set.
                if (policyEntry != null && !policyEntry.getBoolean("nodepre")) {
                    // 校验“计提设置”二级页签的必填字段
                    if ( "fa_card_fin".equals(topic) && "depremethod".equals(number)
                            && Boolean.TRUE.equals(FaChangeBillUtil.checkEmptyField(aftValue)) ) {
                        emptyDepreFields.append(itemName).append("、");
                    }
                    if ( "fa_card_fin".equals(topic) && "preusingamount".equals(number) ) {
                        // A pre-using amount equal to zero is treated as empty.
                        BigDecimal preUsingAmount = (BigDecimal) aftValue;
                        if(preUsingAmount.compareTo(BigDecimal.ZERO) == 0) {
                            emptyDepreFields.append(itemName).append("、");
                        }
                    }
                }
            }
            // Drops the trailing "、" separator, so "A、B、" becomes "A、B".
            String errorMsg = emptyMustFields.length() == 0 ? "" : emptyMustFields.substring(0, emptyMustFields.length() - 1);
            if (StringUtils.isNotEmpty(errorMsg)) {
                // Row numbers in messages are 1-based positions taken from indexOf.
                errorMsg = String.format(ResManager.loadKDString("“%1$s”存在必录字段“%2$s”变更为空，所在行号：%3$s。","FaChangeCheckEmptyMustValidator_1","fi-fa-opplugin", new Object[0]), entryName,errorMsg,entries.indexOf(entry) + 1);
                addErrorMessage(dataEntity, errorMsg);
            }
            errorMsg = emptyDepreFields.length() == 0 ? "" : emptyDepreFields.substring(0, emptyDepreFields.length() - 1);
            if (StringUtils.isNotEmpty(errorMsg)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s卡片需计提，%2$s不允许变更为空，所在行号：%3$s。","FaChangeCheckEmptyMustValidator_2","fi-fa-opplugin", new Object[0]), entryName,errorMsg,entries.indexOf(entry)+1));
            }
        }
    }
}
