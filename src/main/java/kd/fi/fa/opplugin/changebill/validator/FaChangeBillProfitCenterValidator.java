/*
 * Checks profit center changes on change bills in two passes. The first pass collects the ids of
 * bills that have a field entry for the financial card profit center. Only those bills' orgs are
 * checked, in one batch call, for whether the profit center parameter is on. For orgs with it on,
 * each profit center row needs an after value other than blank or "0" that lies in the org's enabled
 * profit centers. For other orgs, any profit center row with a value other than blank or "0" is
 * rejected.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaChangeBillProfitCenterValidator extends AbstractValidator {

    public void validate() {
        List<Long> profitCenterChangeBillIds = getProfitCenterChangeBillIds();
        // No bill changes a profit center, so no org lookups are made.
        if (profitCenterChangeBillIds.isEmpty()) {
            return;
        }
        // The org set covers only bills that change a profit center; the enable check and the
        // later lazy load both use it.
        Set<Long> orgIds = Arrays.stream(dataEntities).filter(v -> profitCenterChangeBillIds.contains(v.getDataEntity().getLong("id"))).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toSet());
        Map<Long, Boolean> orgId2IsOpenResult = FaProfitCenterUtils.batchCheckOrgOpenProfitCenter(orgIds);
        String openProCenterNoDataMsg = ResManager.loadKDString("当前组织已启用利润中心系统参数，利润中心字段必录。", "FaProfitCenterValidator_0", "fi-fa-opplugin");
        String openProCenterDataNotValidatorMsg = ResManager.loadKDString("资产编码“%1$s”，折旧用途“%2$s”，变更后利润中心不在可选范围内，请重新选择。", "FaChangeBillProfitCenterValidator_0", "fi-fa-opplugin");
        String closeProCenterHasValueMsg = ResManager.loadKDString("当前组织未开启利润中心系统参数，不允许填写利润中心。", "FaProfitCenterValidator_2", "fi-fa-opplugin");
        // 组织可选利润中心在首次需要时才加载
        Map<Long, List<Long>> orgId2EnableProfitCenterIds = null;

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            long changeBillId = changeBill.getLong("id");
            if (!profitCenterChangeBillIds.contains(changeBillId)) {
                continue;
            }

            long orgId = changeBill.getLong(Fa.id("org"));
            if (orgId2IsOpenResult.get(orgId)) {
                // 已启用利润中心：变更后利润中心必录，且需在可选范围内
                DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
                for (DynamicObject entry : fieldEntry) {
                    String field = entry.getString("field");
                    if (!Fa.dot(new String[]{"fa_card_fin", "profitcenter"}).equals(field)) {
                        continue;
                    }
                    String afterValue = entry.getString("aftervalue");
                    // Blank or "0" marks an empty reference; the first such row ends the scan of
                    // this bill with the required-field message.
                    if (StringUtils.isBlank(afterValue) || "0".equals(afterValue)) {
                        addErrorMessage(dataEntity, openProCenterNoDataMsg);
                        break;
                    }

                    // Loaded at most once for all orgs in the batch, and only when some row
                    // actually needs a range check; later bills reuse it.
                    if (orgId2EnableProfitCenterIds == null) {
                        orgId2EnableProfitCenterIds = FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds(orgIds);
                    }

                    // An org with no key in the map skips the range check. For example, if org 100
                    // enables [1, 2] and the after value is "3", the row fails. There is no break
                    // here, so several rows can each add an error.
                    if (orgId2EnableProfitCenterIds.containsKey(orgId) && !orgId2EnableProfitCenterIds.get(orgId).contains(Long.parseLong(afterValue))) {
                        DynamicObject realCard1 = entry.getDynamicObject("realcard1");
                        DynamicObject depreUse1 = entry.getDynamicObject("depreuse1");
                        addErrorMessage(dataEntity, String.format(openProCenterDataNotValidatorMsg, realCard1.getString("number"), depreUse1.getString("number")));
                    }
                }
                // Skips the not-enabled branch below, which applies only to orgs without the
                // parameter.
                continue;
            }

            // 未启用利润中心：不允许填写利润中心
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject entry : fieldEntry) {
                String field = entry.getString("field");
                String afterValue = entry.getString("aftervalue");
                // The break reports only the first offending row per bill.
                if (Fa.dot(new String[]{"fa_card_fin", "profitcenter"}).equals(field) && StringUtils.isNotBlank(afterValue) && !"0".equals(afterValue)) {
                    addErrorMessage(dataEntity, closeProCenterHasValueMsg);
                    break;
                }
            }
        }
    }

    private List<Long> getProfitCenterChangeBillIds() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The capacity is derived from the bill count; at most one id is added per bill.
        List<Long> profitCenterChangeBillIds = new ArrayList<>(FaUtils.getInitialCapacity43(dataEntities.length));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");

            for (DynamicObject entry : fieldEntries) {
                String field = entry.getString("field");
                if (Fa.dot(new String[]{"fa_card_fin", "profitcenter"}).equals(field)) {
                    // The break after the add ensures a bill is listed once even if it has several
                    // profit center rows.
                    profitCenterChangeBillIds.add(changeBill.getLong("id"));
                    break;
                }
            }
        }
        return profitCenterChangeBillIds;

    }
}
