/*
 * Rejects change bills whose before-values no longer match the cards stored in the database, and
 * lists the card numbers that differ. Tax depreciation batches are not checked, and bills whose
 * source type is in FaChangeBill.IGNORE_SOURCE_TYPE are skipped. On audit, only fields accepted by
 * ChangeBillUtils.canAdjustDepre are compared. checkNeedQueryBook and getAssetBookInfo run once
 * before the loop, loading current periods only when some bill changes accumdepre or depredamount
 * on a financial card. Each bill then loads its real and/or financial cards according to the
 * change type detail and compares each before value with the stored value in numeric, boolean,
 * date or string form.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 校验客户端传入的变更前的值与数据库一致
 */
public class FaChangeBillBeforeValueValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(FaChangeBillBeforeValueValidator.class);

    @Override
    public void validate() {
        //税务折旧直接返回
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if(isTaxDepre){
            return;
        }
        // The audit-only filtering applies only when the operation key is exactly "audit".
        boolean isAudit = "audit".equals(this.getOperateKey());

        // Computed once for the whole batch, since the period map is keyed by org and depreciation
        // use and is shared by every bill.
        Boolean needQueryAssetBook = checkNeedQueryBook();
        Map<String, Long> orgIdDepUseId2CurPeriodId = getAssetBookInfo(needQueryAssetBook);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            String sourceType = changeBill.getString("sourcetype");
            // 过滤无需校验的来源类型
            if (FaChangeBill.IGNORE_SOURCE_TYPE.contains(sourceType)) {
                continue;
            }
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            // Ids are collected per bill and de-duplicated, so a card with several changed fields
            // is loaded once.
            Set<Long> realCardIds = fieldEntry.stream().map(v -> v.getLong(Fa.id("realcard1"))).collect(Collectors.toSet());
            Set<Long> finCardIds = fieldEntry.stream().map(v -> v.getLong(Fa.id("fincard1"))).collect(Collectors.toSet());

            BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(fieldEntry);
            Map<Object, DynamicObject> realId2Dynamic = new HashMap<>(FaUtils.getInitialCapacity43(realCardIds.size()));
            // Only the card types this change detail involves are loaded; the map for the other
            // type stays empty.
            if (BusyTypeDetailEnum.REAL_CHG == changeTypeDetail || BusyTypeDetailEnum.REAL_FIN_CHG == changeTypeDetail) {
                DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardIds.toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
                realId2Dynamic = Arrays.stream(realCards).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
            }
            Map<Object, DynamicObject> finId2Dynamic = new HashMap<>(FaUtils.getInitialCapacity43(finCardIds.size()));
            if (BusyTypeDetailEnum.FIN_CHG == changeTypeDetail || BusyTypeDetailEnum.REAL_FIN_CHG == changeTypeDetail) {
                DynamicObject[] finCards = BusinessDataServiceHelper.load(finCardIds.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));
                finId2Dynamic = Arrays.stream(finCards).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
            }
            // 有变化的卡片编码
            Set<String> beforeValueHasChangeNumbers = new HashSet<>(4);
            for (DynamicObject entry : fieldEntry) {
                DynamicObject realCard = entry.getDynamicObject("realcard1");
                long realCardId = realCard.getLong("id");
                long finCardId = entry.getLong(Fa.id("fincard1"));
                String field = entry.getString("field");
                // 审核时仅校验影响折旧的字段
                if (isAudit && !ChangeBillUtils.canAdjustDepre(field)) {
                    continue;
                }
                // field has the form "entity.property"; for example, "fa_card_fin.accumdepre"
                // splits into the card entity and the property name.
                String[] split = field.split("\\.");
                String entryName = split[0];
                String fieldName = split[1];
                try {
                    String beforeValue = entry.getString("beforevalue");
                    // Entries with no before value are not compared.
                    if (beforeValue == null || beforeValue.isEmpty()) {
                        continue;
                    }
                    // The prefix fa_card_real picks the real card; any other prefix picks the
                    // financial card.
                    DynamicObject card = "fa_card_real".equals(entryName) ? realId2Dynamic.get(realCardId) : finId2Dynamic.get(finCardId);

                    Object dbData = FaUtils.getValueFromDy(card, fieldName);
                    // Numbers are compared with compareTo, so scale differences such as 10.0
                    // against 10.00 do not count as changes.
                    if (dbData instanceof BigDecimal) {
                        // 累计折旧、折旧额：卡片业务期间为账簿当前期间时，需扣除本期折旧后再比较
                        if ("fa_card_fin".equals(entryName) && ("accumdepre".equals(fieldName) || "depredamount".equals(fieldName))) {
                            long orgId = card.getLong(Fa.id("org"));
                            long depUseId = card.getLong(Fa.id("depreuse"));
                            long bizPeriodId = card.getLong(Fa.id("bizperiod"));
                            String mapKey = orgId + "_" + depUseId;
                            Long curPeriodId = orgIdDepUseId2CurPeriodId.get(mapKey);
                            // 表单的变更前的值等于dbData要减去月折旧
                            if (bizPeriodId == curPeriodId) {
                                if ("accumdepre".equals(fieldName)) {
                                    dbData = ((BigDecimal) dbData).subtract(card.getBigDecimal("monthdepre"));
                                } else {
                                    dbData = ((BigDecimal) dbData).subtract(card.getBigDecimal("addidepreamount"));
                                }
                            }
                        }
                        if (new BigDecimal(beforeValue).compareTo((BigDecimal) dbData) != 0) {
                            beforeValueHasChangeNumbers.add(realCard.getString("number"));
                            log.error("card number:" + realCard.getString("number") + ", entryName:" + entryName + ", fieldName:" + fieldName + ". beforeValue:" + beforeValue + ", dbData:" + dbData);
                        }
                        continue;
                    }

                    IDataEntityProperty property = card.getDataEntityType().getProperties().get(fieldName);
                    if (property instanceof BooleanProp) {
                        // Before values true, TRUE or 1 count as true; the stored value counts as
                        // true only when it equals the string "1". A match skips every later
                        // comparison.
                        boolean befValue = "true".equals(beforeValue) || "TRUE".equals(beforeValue) || "1".equals(beforeValue);
                        boolean storedValue = "1".equals(dbData);
                        if (befValue == storedValue) {
                            continue;
                        }
                    }
                    if (property instanceof DateProp) {
                        // Dates are compared as yyyy-MM-dd text, so the time of day is ignored;
                        // the before value is reread from the entry as a date rather than taken as
                        // the raw string.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        beforeValue = sdf.format(entry.getDate("beforevalue"));
                        // A match falls through to the string comparison below, which then also
                        // matches.
                        if (!beforeValue.equals(dbData)) {
                            beforeValueHasChangeNumbers.add(realCard.getString("number"));
                            log.error("card number:" + realCard.getString("number") + ", entryName:" + entryName + ", fieldName:" + fieldName + ". beforeValue:" + beforeValue + ", dbData:" + dbData);
                            continue;
                        }
                    }

                    // All remaining types, and booleans that did not match above, are compared as
                    // the stored value's string form against the before text.
                    if (!dbData.toString().equals(beforeValue)) {
                        beforeValueHasChangeNumbers.add(realCard.getString("number"));
                        log.error("card number:" + realCard.getString("number") + ", entryName:" + entryName + ", fieldName:" + fieldName + ". beforeValue:" + beforeValue + ", dbData:" + dbData);
                    }
                } catch (Exception e) {
                    log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
            // One error per bill, with the card numbers joined by 、.
            if (!beforeValueHasChangeNumbers.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片（编号：%s）信息已经发生变化，请重新制单。", "FaChangeBillBeforeValueValidator_0", "fi-fa-opplugin", new Object[0]), String.join("、", beforeValueHasChangeNumbers)));
            }
        }
    }

    /**
     * 获取资产账簿信息
     *
     * @param needQueryAssetBook 是否需要查询资产账簿信息
     * @return Map<String, Long> key: orgId_depUseId, value: curPeriodId
     */
    private Map<String, Long> getAssetBookInfo(Boolean needQueryAssetBook) {
        // Stays empty when no bill in the batch changes those fields.
        Map<String, Long> orgIdDepUseId2CurPeriodId = new HashMap<>(8);
        if (needQueryAssetBook) {
            Set<Long> orgIds = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toSet());
            Map<Long, List<DynamicObject>> orgId2NormalBooks = FaBizUtils.loadAllNormalBooksByOrgIds(orgIds);
            for (Map.Entry<Long, List<DynamicObject>> entry : orgId2NormalBooks.entrySet()) {
                List<DynamicObject> assetBooks = entry.getValue();
                for (DynamicObject assetBook : assetBooks) {
                    long orgId = assetBook.getLong(Fa.id("org"));
                    long depUseId = assetBook.getLong(Fa.id("depreuse"));
                    long curPeriodId = assetBook.getLong(Fa.id("curperiod"));
                    // The key is the org id and depreciation use id joined by an underscore, e.g.
                    // 100_200, matching the key built in validate; a later book with the same pair
                    // overwrites an earlier one.
                    orgIdDepUseId2CurPeriodId.put(orgId + "_" + depUseId, curPeriodId);
                }
            }
        }
        return orgIdDepUseId2CurPeriodId;
    }


    /**
     * Returns true at the first financial-card entry for accumdepre or depredamount in any bill;
     * fields without exactly one dot are skipped.
     */
    private Boolean checkNeedQueryBook() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObjectCollection fieldEntity = changeBill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldEntry : fieldEntity) {
                String field = fieldEntry.getString("field");
                String[] split = field.split("\\.");
                if (split.length != 2) {
                    continue;
                }
                String form = split[0];
                String number = split[1];
                if ("fa_card_fin".equals(form)) {
                    if ("accumdepre".equals(number) || "depredamount".equals(number)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
