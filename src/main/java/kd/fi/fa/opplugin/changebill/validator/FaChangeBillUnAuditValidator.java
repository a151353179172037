/*
 * Checks whether asset change bills may be unaudited, skipping the whole batch when tax
 * depreciation is on for it. Before looping over the bills it collects each bill's organization
 * and loads their asset books into a map from organization and depreciation use to current period.
 * Each bill is rejected if it came from a restricted source without the matching option variable,
 * if any card after the change is not in READY status, or if a financial card value no longer
 * matches the bill's after-value. A bill is also rejected if a depreciation summary voucher exists
 * for the current period. Voucher lookups are cached across bills, and any exception becomes an
 * error on that bill instead of stopping the batch.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/*
*
* 
* 变更单反审核校验器
* */
public class FaChangeBillUnAuditValidator extends AbstractValidator {

    private static Log log = LogFactory.getLog(FaChangeBillUnAuditValidator.class);

    /**
     * Errors are attached per bill, so one failing bill never stops the checks on the others; the
     * period and voucher maps built before the main loop are shared by every bill in the batch.
     */
    @Override
    public void validate() {
        // 启用税法折旧，校验直接跳过
        final Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        // When the switch is on, no bill in the batch gets any check at all.
        if (isTaxDepre) {
            return;
        }
        //受影响折旧组织id
        final Set<Long> affectDepreOrgIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject bill = dataEntity.getDataEntity();
            // The set removes duplicates, so bills of the same organization cause only one book
            // load for it.
            affectDepreOrgIds.add(bill.getLong("org.id"));
        }
        //key：affectDepreOrgDepreUseId value:curperiod
        final Map<String, Long> orgIdDepreUseIdCurPeriodId = new HashMap<>(16);
        final Map<Long, List<DynamicObject>> orgId2AssetBooks = FaBizUtils.loadAllAssetBooksByOrgIds(affectDepreOrgIds);
        orgId2AssetBooks.forEach((depreOrgId, assetBooks) -> assetBooks.forEach(assetBook -> {
            final long depUseId = assetBook.getLong(Fa.id("depreuse"));
            final long curPeriodId = assetBook.getLong(Fa.id("curperiod"));
            orgIdDepreUseIdCurPeriodId.put(depreOrgId + "_" + depUseId, curPeriodId);
        }));
        //存放当前组织当期使用应计提折旧和累计折旧汇总是否生成过凭证
        final Map<String, Boolean> orgIdDepreUseIdPeriodId2hasVoucher = new HashMap<>(16);

        // The templates are loaded once, outside the bill loop; in this one %s is filled with the
        // card number.
        final String unfinishedBizMsg = ResManager.loadKDString("资产编码“%s”存在未完成业务，不允许反审核，请执行完未完成业务后再试。", "FaChangeBillUnAuditValidator_0", "fi-fa-opplugin", new Object[0]);
        ResManager.loadKDString("资产编码“%s”当期存在后续实物变更，不允许反审核，若要进行反审核请先将后续实物变更反审核并删除后再试。", "FaChangeBillUnAuditValidator_1", "fi-fa-opplugin", new Object[0]);
        // Positional arguments are card number, property display name, after-value from the bill,
        // then the value on the card.
        String valueMismatchMsg = ResManager.loadKDString("资产编码“%1$s”属性“%2$s”变更后值：%3$s与卡片中的值：%4$s不一致，请核对是否做了其他业务。", "FaChangeBillUnAuditValidator_2", "fi-fa-opplugin", new Object[0]);

        // 循环单据数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            try {
                OperateOption option = this.getOption();
                this.setOperationName(ResManager.loadKDString("反审核", "FaChangeBillUnAuditValidator_3", "fi-fa-opplugin", new Object[0]));
                String sourceType = (String) dataEntity.getValue("sourcetype");
                // Sources "1", "4" and "8" are blocked unless the option carries
                // allowDeleteAssetChange, and "5" is blocked unless it carries IGNORE_API. Only
                // the first matching branch adds an error, and a null or other source goes on to
                // the full checks.
                if (sourceType != null && sourceType.equals("1") && !option.containsVariable("allowDeleteAssetChange")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("变更单反审核失败，人人资产端生成的变更单不允许反审核。", "FaChangeBillUnAuditValidator_4", "fi-fa-opplugin", new Object[0]));
                } else if (sourceType != null && sourceType.equals("4") && !option.containsVariable("allowDeleteAssetChange")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁变更生成的变更单不允许直接反审核，请通过租赁变更单删除。", "FaChangeBillUnAuditValidator_5", "fi-fa-opplugin", new Object[0]));
                } else if (sourceType != null && sourceType.equals("5") && !option.containsVariable("IGNORE_API")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("API生成的变更单不允许直接反审核，请通过API删除。", "FaChangeBillUnAuditValidator_6", "fi-fa-opplugin", new Object[0]));
                } else if (sourceType != null && sourceType.equals("8") && !option.containsVariable("allowDeleteAssetChange")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁部分终止单生成的变更单不允许直接反审核，请通过租赁部分终止单删除。", "FaChangeBillUnAuditValidator_8", "fi-fa-opplugin", new Object[0]));
                } else {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObjectCollection changeFieldEntry = bill.getDynamicObjectCollection("fieldentry");
                    //变更业务类型分录值
                    BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(changeFieldEntry);
                    // This check runs before the card checks below; if it throws, the catch block
                    // turns the exception into this bill's error.
                    FaOpUtils.checkFutureBizWhenUnaudit4Change(dataEntity.getDataEntity(), this.getEntityKey(), "realentry", changeTypeDetail);

                    DynamicObjectCollection realEntries = (DynamicObjectCollection) dataEntity.getValue("realentry");
                    long orgId = ((DynamicObject) dataEntity.getValue("org")).getLong("id");

                    // Every real entry must have aftrealcard set; a null one throws here and is
                    // reported through the catch block.
                    Set<Object> aftRealCard = realEntries.stream().map(realEntry -> realEntry.getDynamicObject("aftrealcard").getPkValue()).collect(Collectors.toSet());
                    DynamicObjectCollection queryRealCard = QueryServiceHelper.query("fa_card_real",
                            Fa.comma("id", "bizstatus"),
                            new QFilter[]{new QFilter("id", "in", aftRealCard)});
                    // One query fills this map, so the entry loop below reads every status from
                    // memory.
                    Map<Long, String> cardBizStatusMap = new HashMap<>(queryRealCard.size());
                    for (DynamicObject realCard : queryRealCard) {
                        cardBizStatusMap.put(realCard.getLong("id"), realCard.getString("bizstatus"));
                    }
                    //卡片业务状态校验信息
                    final StringBuilder billErrMsgBd = new StringBuilder();
                    for (final DynamicObject changeEntry : realEntries) {
                        final Long realCardId = changeEntry.getDynamicObject("aftrealcard").getLong("id");
                        final String realCardNumber = changeEntry.getDynamicObject("aftrealcard").getString("number");
                        final String bizstatus = cardBizStatusMap.get(realCardId);
                        changeEntry.getDynamicObject("aftrealcard").getBoolean("isbak");
                        // A card missing from the query yields a null status and also counts as
                        // not READY. The messages are appended with no separator and reported as
                        // one error for the bill.
                        if (!"READY".equals(bizstatus)) {
                            billErrMsgBd.append(String.format(unfinishedBizMsg, realCardNumber));
                            continue;
                        }
                    }

                    if (StringUtils.isNotEmpty(billErrMsgBd)) {
                        addErrorMessage(dataEntity, billErrMsgBd.toString());
                    }
                    final StringBuilder ioReferenceErr = new StringBuilder();

                    // 检查卡片财务信息属性值是否和变更单中的值一致
                    Set<Long> finCardIdSet = new HashSet<>(changeFieldEntry.size());
                    // The first pass only gathers financial card ids for the fields that
                    // canAdjustDepre accepts, so all of them load in one batch; an empty set skips
                    // the load.
                    for (DynamicObject bf : changeFieldEntry) {
                        String field = bf.getString("field");
                        if (!ChangeBillUtils.canAdjustDepre(field)) {
                            continue;
                        }
                        DynamicObject finCardRef = bf.getDynamicObject("fincard1");
                        if (finCardRef != null) {
                            finCardIdSet.add(finCardRef.getLong("id"));
                        }
                    }
                    Map<Object, DynamicObject> finCardFullMap;
                    if (finCardIdSet.isEmpty()) {
                        finCardFullMap = new HashMap<>(0);
                    } else {
                        // monthdepre and addidepreamount are selected because the comparison below
                        // subtracts them from accumdepre and depredamount.
                        String finCardSelectFields = Fa.comma("id", "preresidualval", "depremethod", "preusingamount","originalval","depredamount", "accumdepre", "isdepre"
                            , "capitdate", "adddeprerule", "monthdepre", "addidepreamount");
                        finCardFullMap = BusinessDataServiceHelper.loadFromCache(
                            "fa_card_fin", finCardSelectFields,
                            new QFilter[]{new QFilter("id", "in", finCardIdSet)});
                    }

                    for (DynamicObject bf: changeFieldEntry) {
                        DynamicObject realcard = bf.getDynamicObject("realcard1");
                        DynamicObject fincard = bf.getDynamicObject("fincard1");
                        String field = bf.getString("field");
                        if (!ChangeBillUtils.canAdjustDepre(field)) {
                            continue;
                        }
                        // The field name holds an entity key and a property key joined by a dot;
                        // for example "fa_card_fin.accumdepre" gives split[0] "fa_card_fin" and
                        // split[1] "accumdepre". A name without a dot makes split[1] throw.
                        String[] split = field.split("\\.");
                        DynamicObject card = fincard == null ? null : finCardFullMap.get(fincard.getLong("id"));
                        // Entries whose card was not loaded are skipped without an error.
                        if (card == null) {
                            continue;
                        }
                        DynamicProperty prop = card.getDynamicObjectType().getProperty(split[1]);
                        String number = realcard == null ? "" : realcard.getString("number");
                        String propDisplayName = prop.getDisplayName().getLocaleValue();
                        if (prop instanceof DecimalProp) {
                            BigDecimal dbValue = card.getBigDecimal(split[1]);
                            if ("fa_card_fin".equals(split[0])) {// fincard 额外校验
                                if ("accumdepre".equals(split[1])) {
                                    // The value compared is the card value minus monthdepre; for
                                    // example accumdepre 1000 with monthdepre 50 must match an
                                    // after-value of 950.
                                    dbValue = dbValue.subtract(card.getBigDecimal("monthdepre"));
                                } else if ("depredamount".equals(split[1])) {
                                    dbValue = dbValue.subtract(card.getBigDecimal("addidepreamount"));
                                }
                            }

                            // compareTo ignores scale, so 950.00 and 950 count as equal.
                            int compare = dbValue.compareTo(bf.getBigDecimal("aftervalue"));

                            if (compare != 0) {
                                // The message shows the card's raw value, not the value after the
                                // subtraction above.
                                addErrorMessage(dataEntity, String.format(valueMismatchMsg, number, propDisplayName, bf.getBigDecimal("aftervalue"), card.getBigDecimal(split[1])));
                            }
                        } else if (prop instanceof BasedataProp) {
                            // Basedata values are compared by id, with the bill's after-value read
                            // as a long.
                            if (card.getLong(split[1] + "." + "id") != bf.getLong("aftervalue")) {
                                addErrorMessage(dataEntity, String.format(valueMismatchMsg, number, propDisplayName, bf.getLong("aftervalue"), card.getLong(split[1] + "." + "id")));
                            }
                        } else if (prop instanceof DateProp) {
                            // Both dates go through DateUtil.compareShortDate, and the message
                            // formats them with the same short-date pattern.
                            int compare = DateUtil.compareShortDate(card.getDate(split[1]), bf.getDate("aftervalue"));
                            if (compare != 0) {
                                SimpleDateFormat format = DateUtil.getShortDate();
                                addErrorMessage(dataEntity, String.format(valueMismatchMsg, number, propDisplayName, format.format(bf.getDate("aftervalue")), format.format(card.getDate(split[1]))));
                            }
                        }
                    }
                    // This pass covers every field entry, including those skipped above. fincard1
                    // must be set on each one; a null one throws and is reported through the catch
                    // block.
                    Set<Long> depreUseIdSet = new HashSet<>(3);
                    for (DynamicObject bf : changeFieldEntry) {
                        long depreuseId = bf.getDynamicObject("fincard1").getLong("depreuse.id");
                        depreUseIdSet.add(depreuseId);
                    }
                    for(Long depreUseId : depreUseIdSet){
                        // If the organization has no book for this use, curPeriodId is null and
                        // the key below contains the text "null".
                        Long curPeriodId = orgIdDepreUseIdCurPeriodId.get(orgId+"_"+depreUseId);

                        // Example key: organization 100, use 7 and period 2001 give "100_7_2001".
                        String orgIdDepreUseIdPeriodIdKey =new StringBuilder().append(orgId).append("_").append(depreUseId).append("_").append(curPeriodId).toString();
                        boolean isHasvoucher = false;
                        // The cache means bills that share the same organization, use and period
                        // query for vouchers only once per batch.
                        if(orgIdDepreUseIdPeriodId2hasVoucher.get(orgIdDepreUseIdPeriodIdKey)!= null){
                            isHasvoucher = orgIdDepreUseIdPeriodId2hasVoucher.get(orgIdDepreUseIdPeriodIdKey);
                        }else {
                            //校验后续期间是否生成了累计折旧汇总凭证
                            isHasvoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, curPeriodId, Boolean.FALSE);
                            orgIdDepreUseIdPeriodId2hasVoucher.put(orgIdDepreUseIdPeriodIdKey,isHasvoucher);
                        }

                        // One error is added for each depreciation use that has a voucher, so a
                        // bill can receive several.
                        if (isHasvoucher) {
                            addErrorMessage(dataEntity,ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。" ,"FaChangeBillUnAuditValidator_7","fi-fa-opplugin",new Object[0]));
                        }
                    }
                }
            } catch (Exception e) {
                // A KDException shows its own message; any other exception shows its full stack
                // trace.
                if (e instanceof KDException) {
                    addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                } else {
                    addMessage(dataEntity, ExceptionUtils.getExceptionStackTraceMessage(e), ErrorLevel.Error);
                }
            }
        }
    }
}
