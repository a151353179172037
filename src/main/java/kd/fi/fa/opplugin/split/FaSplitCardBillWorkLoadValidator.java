/*
 * Checks, for every row after an asset split, the expected total workload and the workload already
 * depreciated, and checks nothing at all when FinSwitchUtils reports tax depreciation for the
 * batch. validate first calls getFinCardId2DepreMethodTypeMap once to bulk-load the depreciation
 * method of every source-card finance card across all bills. It then walks each before-split entry
 * and its after-split sub-entries. Source-card rows take their values from the referenced finance
 * card, and other rows take them from their own aft_ fields. Both go to CheckFaFinCardDataUtil,
 * and any messages become one error per row, labelled with the depreciation use name and the row
 * position.
 */
package kd.fi.fa.opplugin.split;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.CheckFaFinCardDataUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 资产拆分单拆分后卡片的预计总工作量、已折旧工作量校验
 */
public class FaSplitCardBillWorkLoadValidator extends AbstractValidator {
    @Override
    public void validate() {
    	Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
    	if(isTaxDepre) {
    		return;
    	}
        Map<Long, DynamicObject> finCardId2DepreMethodTypeMap = getFinCardId2DepreMethodTypeMap();


        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObjectCollection assetSplitBefEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
            for (DynamicObject assetSplitBefDynObj : assetSplitBefEntry) {
                String depreuseName = assetSplitBefDynObj.getString(Fa.dot("bef_depreuse", "name"));
                DynamicObjectCollection aftSplitEntryDynObjColl = assetSplitBefDynObj.getDynamicObjectCollection("subassetsplitentry");
                // i is the 1-based position of the row within the current before-split entry. It
                // restarts at 1 for each entry and is the row number shown in the error.
                int i = 1;
                for (DynamicObject aftSplitDynObj : aftSplitEntryDynObjColl) {
                    boolean isSourceCard = aftSplitDynObj.getBoolean("issourcecard");
                    Object depreMethodObj, workLoadUnitObj, preUsingAmountObj, depredAmountObj;
                    Object numberObj = null;
                    if (isSourceCard) {
                        DynamicObject finCard = aftSplitDynObj.getDynamicObject("aft_fincard");
                        // The method comes from the map loaded up front and not from the card
                        // object, and a card absent from that load gives null here.
                        depreMethodObj = finCardId2DepreMethodTypeMap.get(finCard.getPkValue());
                        workLoadUnitObj = finCard.get("workloadunit");
                        preUsingAmountObj = finCard.get("preusingamount");
                        depredAmountObj = finCard.get("depredamount");
                        // numberObj is set only for source-card rows. For other rows it stays
                        // null, so the number-stripping step below is skipped.
                        numberObj = finCard.get("number");
                    } else {
                        depreMethodObj = aftSplitDynObj.get("aft_depremethod");
                        workLoadUnitObj = aftSplitDynObj.get("aft_workloadunit");
                        preUsingAmountObj = aftSplitDynObj.get("aft_preusingamount");
                        depredAmountObj = aftSplitDynObj.get("aft_depredamount");
                    }

                    Set<String> errorMsgSet = CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(depreMethodObj, workLoadUnitObj, preUsingAmountObj, depredAmountObj, numberObj);

                    if (errorMsgSet.size() > 0) {
                        String errorMsg = String.join(";", errorMsgSet);
                        if (numberObj != null
                                && StringUtils.isNotEmpty(numberObj.toString())) {
                            // Every occurrence of the card number is removed from the joined text,
                            // so the final message identifies the card only by depreciation use
                            // and row position.
                            errorMsg = errorMsg.replace(numberObj.toString(), "");
                        }

                        // One trailing full stop is trimmed because the format string below
                        // appends its own, which would otherwise leave it doubled.
                        if (errorMsg.endsWith("。")) {
                            errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
                        }
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("折旧用途：%1$s，拆分后卡片第%2$s行：%3$s。", "FaSplitCardBillWorkLoadValidator_0", "fi-fa-opplugin", new Object[0]), depreuseName, i, errorMsg));
                    }

                    i++;
                }
            }
        }
    }

    /**
     * Gathers the primary key of aft_fincard for each source-card row in all bills and loads only
     * id and depremethod from fa_card_fin in a single query. When no row is a source card, an
     * empty map is returned without querying.
     */
    private Map<Long, DynamicObject> getFinCardId2DepreMethodTypeMap() {
        List<Object> finCardIdList = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObjectCollection assetSplitBefEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
            for (DynamicObject assetSplitBefDynObj : assetSplitBefEntry) {
                DynamicObjectCollection aftSplitEntryDynObjColl = assetSplitBefDynObj.getDynamicObjectCollection("subassetsplitentry");
                for (DynamicObject aftSplitDynObj : aftSplitEntryDynObjColl) {
                    boolean isSourceCard = aftSplitDynObj.getBoolean("issourcecard");
                    if (isSourceCard) {
                        DynamicObject finCard = aftSplitDynObj.getDynamicObject("aft_fincard");
                        Object pkValue = finCard.getPkValue();
                        finCardIdList.add(pkValue);
                    }
                }
            }
        }
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (finCardIdList.size() == 0) {
            return map;
        }
        String selectFields = Fa.comma("id", "depremethod");
        QFilter qFilter = new QFilter("id", "in", finCardIdList);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fa_card_fin", selectFields, qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The key is read as a long, matching the Long primary key by which validate looks
            // up a card.
            long finCardId = dynamicObject.getLong("id");
            map.put(finCardId, dynamicObject.getDynamicObject("depremethod"));
        }
        return map;
    }
}
