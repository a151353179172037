/*
 * Submit-time checks for clearing apply bills. getCheckDataMap runs once per batch and preloads
 * two maps: org to period type from main books, and real card to its latest finaccountdate across
 * financial cards. validate then checks each bill's cleardate against the main book's begindate,
 * on the submit operation only. For each entry row it compares the card's account date with the
 * period containing cleardate and with cleardate itself, then checks the clearing quantity against
 * the asset quantity.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * @description 报废单提交校验
 */
public class FaClearApplyBillSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Both maps are built once for all bills, under the keys orgId2PeriodTypeMap and
        // realCardId2FinAccountDateMap.
        Map<String, Object> checkDataMap = getCheckDataMap();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Map<Long, Long> orgId2PeriodTypeMap = (Map)checkDataMap.getOrDefault("orgId2PeriodTypeMap",new HashMap<>());
            Map<Long, Date> realCardId2FinAccountDateMap = (Map)checkDataMap.getOrDefault("realCardId2FinAccountDateMap",new HashMap<>());
            Date date = dynamicObject.getDate("cleardate");
            Long orgId = (Long) dynamicObject.getDynamicObject("org").getPkValue();
            // 校验：申请日期不能小于账簿建账日期
            if("submit".equals(getOperateKey())){
                DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId);
                if (mainBook != null) {
                    Date begindate = mainBook.getDate("begindate");
                    // A null cleardate skips the begindate comparison.
                    if (date != null && date.compareTo(begindate) < 0) {
                        String errMsg = ResManager.loadKDString("请按要求填写“申请日期”。", "FaClearApplyBillSubmitValidator_5", "fi-fa-opplugin", new Object[0]);
                        addErrorMessage(dataEntity, errMsg);
                    }
                }
            }


            // An org without a main book falls back to period type 0L.
            Long periodType = orgId2PeriodTypeMap.getOrDefault(orgId, 0L);
            DynamicObject periodByDate = FaUtils.getPeriodByDate(date, periodType);

            // endDate stays null when no period matches, and that disables both account-date
            // checks below.
            Date endDate=null;
            if(Objects.nonNull(periodByDate)){
                endDate=periodByDate.getDate("enddate");
            }

            // 报废申请行的序号
            int rowIndex = 0;
            for (DynamicObject everyRow : dynamicObject.getDynamicObjectCollection("clrapplybill_entry")) {
                // Incremented before any check, so the first row is reported as 1.
                rowIndex ++;

                DynamicObject card = everyRow.getDynamicObject("realcard");
                // 校验，完整业务链校验
                Date finAccountDate = realCardId2FinAccountDateMap.get(card.getPkValue());
                if (finAccountDate != null && endDate != null) {
                    // If the card's account date falls after the end of the clearing period, this
                    // is an error and the quantity checks for the row are skipped.
                    if (endDate.before(finAccountDate)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，存在后续业务或者是未来期间入账的卡片，不可做当前业务。", "FaClearApplyBillSubmitValidator_0", "fi-fa-opplugin", new Object[0]), rowIndex));
                        continue;
                    } else {
                        // Otherwise a clear date earlier than the account date is reported, and
                        // the quantity checks still run.
                        if(DateUtil.compareShortDate(date,finAccountDate)<0){
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，申请日期不能早于卡片的记账日期。", "FaClearApplyBillSubmitValidator_4", "fi-fa-opplugin", new Object[0]), rowIndex));
                        }
                    }
                }

                // 校验：资产数量为1时，清理数量必须为1
                BigDecimal assetQty = card.getBigDecimal("assetamount");
                BigDecimal clearQty= everyRow.getBigDecimal("clearqty");
                // A single-unit card must be cleared whole; for example, assetamount 1 with
                // clearqty 0.5 fails here and skips the later checks.
                if (assetQty.compareTo(BigDecimal.ONE) == 0 && clearQty.compareTo(BigDecimal.ONE) != 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，资产已做变更或拆分业务，需要重新提交清理申请。", "FaClearApplyBillSubmitValidator_1", "fi-fa-opplugin", new Object[0]), rowIndex));
                    continue;

                }
                // 报废申请数量应大于0
                if(clearQty.compareTo(BigDecimal.ZERO)<=0){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，清理数量应大于0。", "FaClearApplyBillSubmitValidator_2", "fi-fa-opplugin", new Object[0]), rowIndex));
                    continue;
                }
                // 报废申请数量不能大于资产数量
                if(clearQty.compareTo(assetQty)>0){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，清理数量不能大于资产数量。", "FaClearApplyBillSubmitValidator_3", "fi-fa-opplugin", new Object[0]), rowIndex));
                }
            }
        }
    }

    private Map<String,Object> getCheckDataMap(){
        Set<Long> orgIdSet = new HashSet<>(16);
        // Card ids may repeat across rows and bills; they go into the "in" filter as collected.
        List<Object> realCardIdList= new ArrayList<>();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long orgId = (Long) dynamicObject.getDynamicObject("org").getPkValue();
            orgIdSet.add(orgId);

            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("clrapplybill_entry");
            for(DynamicObject dynObj:dynamicObjectCollection){
                DynamicObject card = dynObj.getDynamicObject("realcard");
                Object pkValue = card.getPkValue();
                realCardIdList.add(pkValue);
            }
        }
        // 查询卡片上的记账日期 - 完整业务链校验
        Map<Long, Date> realCardId2FinAccountDateMap = getRealCardId2FinAccountDateMap(realCardIdList);

        Map<Long,Long> orgId2PeriodTypeMap=new HashMap<>();
        // If an org has several main books, the last one read sets its period type.
        DynamicObjectCollection mainBookByOrgIds = FaUtils.getMainBookByOrgIds(orgIdSet);
        for (DynamicObject mainBook : mainBookByOrgIds) {
            // 企业和期间类型的对应关系
            long orgId = mainBook.getLong("org");
            long periodType = mainBook.getLong("periodtype");
            orgId2PeriodTypeMap.put(orgId,periodType);
        }

        Map<String, Object> result = new HashMap<>(2);
        result.put("orgId2PeriodTypeMap",orgId2PeriodTypeMap);
        result.put("realCardId2FinAccountDateMap",realCardId2FinAccountDateMap);
        return result;
    }

    /**
     * @Description 基于实物卡片id集合查询卡片上的记账日期 - 完整业务链校验
     * @Return Map < java.lang.Long , java.util.Date>
     */
    private Map<Long, Date> getRealCardId2FinAccountDateMap(List<Object> realCardIdList) {
        // Selects financial cards by real-card master id; one real card can have several financial
        // cards.
        QFilter[] filters = new QFilter[]{
                new QFilter("realcardmasterid", "in", realCardIdList)
        };
        String selectFields = Fa.comma(new String[]{"realcardmasterid", "finaccountdate"});
        Map<Long, Date> realCardId2FinAccountDateMap = new HashMap<>();
        // 获取对应的财务卡片
        DynamicObjectCollection cardCollection = QueryServiceHelper.query("fa_card_fin", selectFields, filters);

        for (DynamicObject rowObj : cardCollection) {
            long realCardId = rowObj.getLong("realcardmasterid");
            Date finAccountDate = rowObj.getDate("finaccountdate");

            // Keeps the latest finaccountdate per real card, because the period check must compare
            // against the newest posting.
            if (!realCardId2FinAccountDateMap.containsKey(realCardId)) {
                realCardId2FinAccountDateMap.put(realCardId, finAccountDate);
            } else {
                Date date = realCardId2FinAccountDateMap.get(realCardId);
                // Only a strictly later date replaces the stored value, so equal dates keep the
                // first one read.
                if (DateUtil.compareShortDate(finAccountDate,date)>0) {
                    realCardId2FinAccountDateMap.put(realCardId, finAccountDate);
                }
            }
        }
        return realCardId2FinAccountDateMap;
    }

}
