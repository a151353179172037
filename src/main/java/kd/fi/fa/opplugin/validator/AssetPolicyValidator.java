/*
 * On save only, checks each row of assetpolicy_entry and adds at most one error per row, listing
 * all of that row's problems. The NO_LEASE_CARD_WITH_DAY_DEPRE parameter is read once per call and
 * passed down. validateEntry checks the asset category first. Unless the row disables
 * depreciation, it then lets validateEntryDepreInfo check the fields that depend on the method.
 * Only when no problem has been found so far does it check the sign and decimal precision of
 * expectuse.
 */
package kd.fi.fa.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.DepreEffectEnum;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.utils.FaBillParamUtils;

/**
 * 折旧政策保存校验
 */
public class AssetPolicyValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey)) {
            // The parameter is read once and shared by every entity in the batch. The same value
            // feeds the day-depreciation check in validateEntryDepreInfo.
            Boolean noLeaseCardWithDayDepre = FaBillParamUtils.getBooleanValue(null, null, null, "NO_LEASE_CARD_WITH_DAY_DEPRE");
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.validateEntry(dataEntity, noLeaseCardWithDayDepre);
            }
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity, Boolean noLeaseCardWithDayDepre) {
        DynamicObject policy = dataEntity.getDataEntity();
        DynamicObjectCollection policyEntry = policy.getDynamicObjectCollection("assetpolicy_entry");
        // entrySeq is incremented before any check, so it is the 1-based row number shown in the
        // message.
        int entrySeq = 0;
        for (DynamicObject assetPolicyEntry : policyEntry) {
            entrySeq++;
            List<String> errMsgs = new ArrayList<>(4);
            // 资产类别不能为空
            if (assetPolicyEntry.getDynamicObject("assetcat") == null) {
                errMsgs.add(ResManager.loadKDString("资产类别（财务）不能为空。", "AssetPolicySavePlugin_16", "fi-fa-opplugin", new Object[0]));
            }

            // 分录不禁用折旧
            if (!assetPolicyEntry.getBoolean("nodepre")) {
                validateEntryDepreInfo(noLeaseCardWithDayDepre, assetPolicyEntry, errMsgs);
            }


            // unitPrecision stays 0 unless the method type is "5" and a workload unit is set.
            // Every other row must therefore enter a whole-number expectuse.
            int unitPrecision = 0;

            // 忽略前面已有异常的校验
            if (errMsgs.isEmpty()) {
                DynamicObject depreMethod = assetPolicyEntry.getDynamicObject("depremethod");
                if (depreMethod != null) {
                    // The method is fetched again here because validateEntryDepreInfo is skipped
                    // for rows flagged nodepre. Those rows may still carry a method and unit.
                    boolean isworkload = "5".equals(depreMethod.getString("type"));
                    DynamicObject workLoadUnit = assetPolicyEntry.getDynamicObject("workloadunit");
                    if (Objects.nonNull(workLoadUnit) && isworkload) {
                        unitPrecision = workLoadUnit.getInt("precision");
                    }
                }

                BigDecimal expectUse = assetPolicyEntry.getBigDecimal("expectuse");
                if (expectUse != null) {
                    if (expectUse.compareTo(BigDecimal.ZERO) < 0) {
                        errMsgs.add(ResManager.loadKDString("录入的预计使用期间/预计总工作量必须大于等于零。", "AssetPolicySavePlugin_4", "fi-fa-opplugin", new Object[0]));
                    }
                    // 剔除无意义的 0
                    String expectUseStr = expectUse.stripTrailingZeros().toPlainString();
                    int expectUsePrecision = 0;
                    // With no decimal point the precision stays 0. For example, with unit
                    // precision 0 an expectuse of 12.5 gives precision 1, and the "1 cannot exceed
                    // 0" error is added.
                    if (expectUseStr.split("\\.").length > 1) {
                        expectUsePrecision = expectUseStr.split("\\.")[1].length();
                    }
                    if (expectUsePrecision > unitPrecision) {
                        errMsgs.add(String.format(ResManager.loadKDString("录入的预计寿命的精度：%1$s 不能大于单位精度：%2$s。", "AssetPolicySavePlugin_5", "fi-fa-opplugin", new Object[0]), expectUsePrecision, unitPrecision));
                    }
                }
            }

            // The problems are joined with spaces into one message carrying the row number.
            if (!errMsgs.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("折旧政策分录第%1$s行存在以下问题：%2$s", "AssetPolicySavePlugin_10", "fi-fa-opplugin", new Object[0]), entrySeq, String.join(" ", errMsgs)));
            }
        }
    }

    /**
     * Appends method-dependent problems to errMsgs. A missing method returns at once, so none of
     * the other checks run for that row.
     */
    private static void validateEntryDepreInfo(Boolean noLeaseCardWithDayDepre, DynamicObject assetPolicyEntry, List<String> errMsgs) {
        DynamicObject depreMethod = assetPolicyEntry.getDynamicObject("depremethod");
        if (depreMethod == null) {
            errMsgs.add(ResManager.loadKDString("折旧方法不能为空。", "AssetPolicySavePlugin_17", "fi-fa-opplugin", new Object[0]));
            return;
        }
        String methodType = depreMethod.getString("type");
        DynamicObject workLoadUnit = assetPolicyEntry.getDynamicObject("workloadunit");
        // Only type "5" may carry a workload unit.
        if (!"5".equals(methodType) && Objects.nonNull(workLoadUnit)) {
            errMsgs.add(ResManager.loadKDString("非工作量法卡片，不允许录入工作量单位。", "AssetPolicySavePlugin_3", "fi-fa-opplugin", new Object[0]));
        }

        // Day-depreciation methods are only checked against the parameter. Every other method must
        // have a non-empty depreeffect that is not NEW_AND_CLEAR, plus an add rule and a clear
        // rule.
        if (DepreMethod.DAYDEPRE_SET.contains(methodType)) {
            if (!noLeaseCardWithDayDepre) {
                errMsgs.add(ResManager.loadKDString("请先开启“非租赁资产使用按日折旧方法”参数，才能输入按日折旧。", "AssetPolicySavePlugin_9", "fi-fa-opplugin", new Object[0]));
            }
        } else {
            String depreEffect = assetPolicyEntry.getString("depreeffect");
            if (StringUtils.isEmpty(depreEffect)) {
                errMsgs.add(ResManager.loadKDString("变动影响不能为空。", "AssetPolicySavePlugin_18", "fi-fa-opplugin", new Object[0]));
            } else if (depreEffect.equals(DepreEffectEnum.NEW_AND_CLEAR.name())) {
                errMsgs.add(ResManager.loadKDString("非按日折旧，变动影响不能为影响当日。", "AssetPolicySavePlugin_11", "fi-fa-opplugin", new Object[0]));
            }
            DynamicObject addDepreRule = assetPolicyEntry.getDynamicObject("adddeprerule");
            if (addDepreRule == null) {
                errMsgs.add(ResManager.loadKDString("新增时折旧规则不能为空。", "AssetPolicySavePlugin_12", "fi-fa-opplugin", new Object[0]));
            } else {
                long ruleId = addDepreRule.getLong("id");
                // Only two fixed rule ids are accepted here. The error text names the two rules it
                // expects.
                if (2395830650767931392L != ruleId && 2395831270073818112L != ruleId) {
                    errMsgs.add(ResManager.loadKDString("新增时折旧规则只能为“当月计提”或“次月计提”。", "AssetPolicySavePlugin_14", "fi-fa-opplugin", new Object[0]));
                }
            }

            DynamicObject clearDepreRule = assetPolicyEntry.getDynamicObject("cleardeprerule");
            if (clearDepreRule == null) {
                errMsgs.add(ResManager.loadKDString("清理时折旧规则不能为空。", "AssetPolicySavePlugin_13", "fi-fa-opplugin", new Object[0]));
            } else {
                long ruleId = clearDepreRule.getLong("id");
                // The clear rule likewise accepts only its own pair of fixed ids.
                if (2395831616070219776L != ruleId && 2395831519928507392L != ruleId) {
                    errMsgs.add(ResManager.loadKDString("清理时折旧规则只能为“当月计提”或“上月计提”。", "AssetPolicySavePlugin_15", "fi-fa-opplugin", new Object[0]));
                }
            }
        }
    }


}
