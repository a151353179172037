/*
 * Checks change bills whose change type number matches ASSETUNIT_CHANGETYPE. Each field-entry row
 * must change only the real card's asset unit. Each changed target unit must be among the
 * accounting org's delegated asset units and must also be a leaf in the org structure query below.
 * Asset unit lists are cached per org and leaf results per target unit, so repeated orgs or units
 * in one call cost one lookup each. Failing rows do not stop the loop, so one bill can collect
 * several messages.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaOrgUnitUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 变更后业务单元
 */
public class FaChangeBillAftAssetUnitValidator extends AbstractValidator {

    /**
     * Compared against the number of the bill's changetype; bills with any other change type, or
     * with none, are skipped entirely.
     */
    private static final String ASSETUNIT_CHANGETYPE = "09";
    private static final Log log = LogFactory.getLog(FaChangeBillAftAssetUnitValidator.class.getName());

    @Override
    public void validate() {
        // Both caches live only for one validate() call and are shared by all bills in
        // dataEntities.
        Map<Long, List<Long>> orgId2AftAssetUnitIdsMap = new HashMap<>(dataEntities.length);
        Map<Long, Boolean> isOrgLeafMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long orgId = bill.getLong(Fa.id("org"));
            List<Long> aftAssetUnitIds;
            if (orgId2AftAssetUnitIdsMap.containsKey(orgId)) {
                aftAssetUnitIds = orgId2AftAssetUnitIdsMap.get(orgId);
            } else {
                // Runs before the change type check, so even bills that are then skipped fill this
                // cache; the second argument is passed as true.
                aftAssetUnitIds = FaOrgUnitUtil.getAssetUnitIdsByAccouting(orgId,true);
                orgId2AftAssetUnitIdsMap.put(orgId, aftAssetUnitIds);
            }
            //变更类型
            DynamicObject changeType = bill.getDynamicObject("changetype");
            if (changeType == null || !ASSETUNIT_CHANGETYPE.equals(changeType.getString("number"))) {
                continue;
            }
            //获取分录
            DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");

            //判断是否有效
            for (DynamicObject row : fieldEntry) {
                String field = row.getString("field");
                String assetunit = Fa.dot(new String[]{"fa_card_real", "assetunit"});
                // Any row whose field is not the real card's assetunit fails the bill, which is
                // how mixing an asset unit change with other fields is rejected; each such row
                // adds its own message.
                if (!assetunit.equals(field)) {
                    String msg = ResManager.loadKDString("资产组织暂时不支持与其他字段一起变更。",
                            "FaChangeBillAftAssetUnitValidator_3", "fi-fa-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                } else {
                    String befValue = row.getString("beforevalue");
                    String aftValue = row.getString("aftervalue");
                    // Rows whose before and after values are equal, including both null, need no
                    // further check.
                    if (Objects.equals(befValue, aftValue)) {
                        continue;
                    }
                    //校验是否在核算组织的委托范围内
                    try {
                        // A null or non-numeric aftervalue throws here and lands in the catch,
                        // which reports a value error instead of failing the operation.
                        Long aftAssetUnitId = Long.parseLong(aftValue);
                        if (!aftAssetUnitIds.contains(aftAssetUnitId)) {
                            String msg = ResManager.loadKDString("变更后资产组织不在核算组织的委托范围内，请检查“业务单元间协作”。",
                                    "FaChangeBillAftAssetUnitValidator_1", "fi-fa-opplugin", new Object[0]);
                            this.addErrorMessage(dataEntity, msg);
                        } else {
                            //校验 变更后资产使用组织ID是否为资产组织的“资产组织”的叶子节点
                            String msg = String.format(ResManager.loadKDString("变更后资产组织为资产组织默认视图的叶子节点，才允许变更。",
                                    "FaChangeBillAftAssetUnitValidator_4", "fi-fa-opplugin", new Object[0]));
                            boolean isLeaf;
                            // A cached true adds nothing, and a cached false repeats the leaf
                            // error for this bill. For example, two bills moving cards to unit 100
                            // query once, and both get the error if 100 is not a leaf.
                            if (isOrgLeafMap.containsKey(aftAssetUnitId)) {
                                isLeaf = isOrgLeafMap.get(aftAssetUnitId);
                                if (Boolean.FALSE.equals(isLeaf)) {
                                    this.addErrorMessage(dataEntity, msg);
                                }
                            } else {
                                // Exists only when a bos_org_structure row has view 9, isleaf true
                                // and org equal to the target unit; the result, true or false, is
                                // cached before any error is added.
                                QFilter qFilter = new QFilter("view", "=", 9L);
                                qFilter.and("isleaf", "=", true);
                                qFilter.and("org", "=", aftAssetUnitId);
                                boolean exists = QueryServiceHelper.exists("bos_org_structure", qFilter.toArray());
                                isOrgLeafMap.put(aftAssetUnitId, exists);
                                if (!exists) {
                                    this.addErrorMessage(dataEntity, msg);
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.info("faErrorInfo:{}", e);
                        String msg = ResManager.loadKDString("变更前资产组织或变更后资产组织的值有误，请选择正确的资产组织。",
                                "FaChangeBillAftAssetUnitValidator_2", "fi-fa-opplugin", new Object[0]);
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }


        }
    }

}
