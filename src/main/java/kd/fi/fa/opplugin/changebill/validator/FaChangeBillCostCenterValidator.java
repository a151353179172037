/*
 * Checks cost center changes on change bills. Each field entry that changes the real card cost
 * center or the financial card cost center has its new value checked against the bill's org
 * through FaAssetUnitAndUseDeptUnits. Every entry that fails adds an error naming the card and
 * depreciation use numbers. The whole batch is skipped when FinSwitchUtils reports tax
 * depreciation busy for the data entities.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.common.util.Fa;

/**
 * <p>变更单校验成本中心
 * <p>变更后成本中心不在组织可选范围内时，无法保存，用户需重新选择
 */
public class FaChangeBillCostCenterValidator extends AbstractValidator {

    /**
     * Dotted keys built by Fa.dot from card entity and property names; each entry's "field" value
     * is matched against this set to decide whether it changes a cost center.
     */
    private final static Set<String> costcenterFields =
            new HashSet<>(Arrays.asList(Fa.dot(new String[]{"fa_card_real", "costcentrer"}),
                    Fa.dot(new String[]{"fa_card_fin", "fincostcenter"})));

    @Override
    public void validate() {
        // Boolean.TRUE.equals treats a null result as false, so validation still runs in that
        // case.
        if (Boolean.TRUE.equals(FinSwitchUtils.isTaxDepre4Busy(super.dataEntities))) {
            return;
        }
        // Loaded once per call and formatted for each failing entry, with the card number as the
        // first argument and the depreciation use number as the second.
        String invalidMsg = ResManager.loadKDString("资产编码“%1$s”，折旧用途“%2$s”，变更后成本中心不在可选范围内，请重新选择。",
                "FaChangeBillCostCenterValidator_0", "fi-fa-opplugin");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            validateChangeBill(dataEntity, invalidMsg);
        }
    }

    private void validateChangeBill(ExtendedDataEntity dataEntity, String invalidMsg) {
        DynamicObject changeBill = dataEntity.getDataEntity();
        long orgId = changeBill.getLong(Fa.id("org"));
        DynamicObjectCollection entries = changeBill.getDynamicObjectCollection("fieldentry");
        // A bill with no field entry collection passes without errors.
        if (entries == null) {
            return;
        }
        for (DynamicObject entry : entries) {
            String field = entry.getString("field");
            if (!costcenterFields.contains(field)) {
                continue;
            }
            String afterValue = entry.getString("aftervalue");
            // A blank or "0" after value means the cost center was cleared, so no range check is
            // done; any other value is parsed as a long id.
            if (StringUtils.isBlank(afterValue) || "0".equals(afterValue)) {
                continue;
            }
            boolean valid = FaAssetUnitAndUseDeptUnits.checkCostCenterHasValidator4Org(orgId, Long.parseLong(afterValue));
            if (valid) {
                continue;
            }
            String cardNumber = getLocateNumber(entry, "realcard1");
            String depreUseNumber = getLocateNumber(entry, "depreuse1");
            // There is no break, so one bill can collect a separate error for each failing entry.
            addErrorMessage(dataEntity, String.format(invalidMsg, cardNumber, depreUseNumber));
        }
    }

    /**
     * Returns an empty string when the referenced object is absent, so the message still formats.
     */
    private String getLocateNumber(DynamicObject entry, String field) {
        DynamicObject base = entry.getDynamicObject(field);
        return base != null ? base.getString("number") : "";
    }

}
