/*
 * Audit check of change bills: each field named in a bill's fieldentry rows must match an enabled
 * change item, written as its topic and number joined by a dot. The enabled items are read once
 * for the whole batch, and each bill gets at most one message listing all its unmatched fields.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 变更单审核校验：变更的字段须为启用的变更项目（topic.number）。
 */
public class FaChangeBillFeatureValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Keys take the form topic.number, so topic "A" with number "b" gives "A.b", and an
        // entry's field value must equal that string exactly.
        Set<String> enabledItems = QueryServiceHelper.query("fa_change_item", "topic, number",
                new QFilter[]{new QFilter("enable", "=", true)}).stream()
                .map(v -> v.getString("topic") + "." + v.getString("number")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A linked set keeps the rows' order and lists a field that is repeated across rows
            // only once.
            Set<String> notEnabled = new LinkedHashSet<>();
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry")) {
                String field = entry.getString("field");
                if (!enabledItems.contains(field)) {
                    notEnabled.add(field);
                }
            }
            if (!notEnabled.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更项目%s不存在或未启用，不能审核。", "FaChangeBillFeatureValidator_0", "fi-fa-opplugin"),
                        String.join("、", notEnabled)));
            }
        }
    }
}
