/*
 * Audits asset change bills inside the operation transaction. Before FaOpUtils.doOp runs,
 * setDynamic records which card and depreciation-use pairs need dynamic tracking, and
 * handleAddNewPeriodChange writes each field's pre-change value into the card's opening-balance
 * field when the change is the first one in the financial card's period. Inventory records are
 * then updated. After the transaction a bill message is sent, and after the whole operation a
 * business metric counting field entries is reported. The opening-value write-back runs in two
 * passes per bill: getChangeInfo finds first changes from stored opening values, then
 * updateInitFields loads, sets and saves the affected cards.
 */
package kd.fi.fa.opplugin.changebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.mq.utils.FaSendMqUtils;
import kd.fi.fa.business.utils.FaCardInitFieldUtil;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.cache.CacheHelper;
import kd.fi.fa.cache.CacheModule;
import kd.fi.fa.cache.DistributeCache;
import kd.fi.fa.common.helper.FaMetricsServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.dto.ChangeInfo;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillBeforeValueValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * Audit operation plugin for change bills. The begin and end transaction hooks return before
 * calling super when isTaxDepre is true, while afterExecuteOperationTransaction always calls super
 * first and only then checks the flag.
 */
public class FaChangeBillAuditOp extends AbstractBusyRecordServicePlugin {

    /**
     * Shared by getChangeInfo to trace its per-card queries and by sendAuditMetrics to log metric
     * failures.
     */
    private static Log log = LogFactory.getLog(FaChangeBillAuditOp.class);

    private long startTime;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every header and entry field read later must be listed here, since the platform loads
        // only the prepared properties onto the bills passed to the transaction hooks.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("changedate");
        fieldKeys.add("changetype");
        fieldKeys.add("chtypedetail");
        fieldKeys.add("fieldentry");
        fieldKeys.add("sourcetype");
        fieldKeys.add("depreuse1");
        fieldKeys.add("bizdate1");
        fieldKeys.add("realcard1");
        fieldKeys.add("fincard1");
        fieldKeys.add("field");
        fieldKeys.add("beforevalue");
        fieldKeys.add("aftervalue");
        fieldKeys.add("aftervalue");
        fieldKeys.add("changemode");
        fieldKeys.add("deletemode");
        fieldKeys.add("addmode");

        fieldKeys.add("realentry");
        fieldKeys.add(Fa.dot("realentry", "realcard"));

        fieldKeys.add("finentry");
        fieldKeys.add("realcard");
        fieldKeys.add(Fa.dot("fincard", "id"));
        fieldKeys.add(Fa.dot("fincard", "finaccountdate"));

        fieldKeys.add("bizdate");
        fieldKeys.add("isadjustdepre");
        fieldKeys.add(Fa.dot("fieldentry", "isadjustdepre1"));
        fieldKeys.add(Fa.dot("fieldentry", "realcardmasterid"));
        fieldKeys.add("changeitem");
        fieldKeys.add("basecurrency1");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators run before beginOperationTransaction, so bills rejected by the feature, audit
        // or before-value checks never reach the dynamic-record or opening-value write-back.
        super.onAddValidators(e);
        e.addValidator(new FaChangeBillFeatureValidator());
        e.addValidator(new FaChangeBillAuditValidator());
        e.addValidator(new FaChangeBillBeforeValueValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // With isTaxDepre set, no dynamic records, opening-value write-back, doOp call or
        // inventory update happen, and the super hook is skipped too.
        if (isTaxDepre) {
            return;
        }
        startTime = System.currentTimeMillis();
        super.beginOperationTransaction(e);
        // Both write-back steps run before FaOpUtils.doOp and inside the same transaction, so a
        // failure in any of them rolls back all of them together.
        setDynamic(e);
        // 首次变更时回写卡片的期初值
        handleAddNewPeriodChange(e.getDataEntities());
        FaOpUtils.doOp(e, getEntityName());

        // 更新盘点记录
        FaChangeBillUtil.updateInventoryRecord(e.getDataEntities());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (isTaxDepre) {
            return;
        }
        super.endOperationTransaction(e);
        // Runs at the end of the transaction, after all writes of the begin phase have been made.
        FaSendMqUtils.sendBillMq(e.getDataEntities());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        // Called after the transaction, so a metric failure, which sendAuditMetrics catches and
        // logs, cannot undo the audit.
        sendAuditMetrics(e.getDataEntities());
    }

    /**
     * 设定动态属性
     */
    private void setDynamic(BeginOperationTransactionArgs e) {

        // The cache holds a Base64-serialized collection of depreciation-related fa_change_item
        // rows under the key deprechangeitems.
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.haschangeitem);
        String serializedItems = distributeCache.get("deprechangeitems");

        DynamicObjectCollection depreChangeItems = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType("fa_change_item"),
                null);
        // On a cache miss the empty collection stays, both id sets end up empty, and no bill
        // produces any dynamic card record.
        if (serializedItems != null) {
            depreChangeItems = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(serializedItems);
        }

        // 来自缓存的折旧相关变动项
        Set<Object> depreChgItemIds = depreChangeItems.stream().map(v -> v.get("id")).collect(Collectors.toSet());
        // 格式：topic.number
        Set<String> depreChgItemStr = depreChangeItems.stream().map(v -> v.getString("topic") + "." + v.getString("number"))
                .collect(Collectors.toSet());
        // New records are built against this type and saved in a single batch after all bills have
        // been scanned.
        MainEntityType cardType = EntityMetadataCache.getDataEntityType("fa_card_dynamic");

        // Keys are realCardMasterId:depreUseId:billPk. For example, two entries of bill 100 both
        // changing depreciation fields on card 10 under depreuse 2 give the key "10:2:100" twice,
        // so only one record is created.
        Set<String> dynamicCardSet = new HashSet<>();
        List<DynamicObject> dynamicCards = new ArrayList<>();

        for (DynamicObject bill : e.getDataEntities()) {

            // 组织资产账簿 depreuse -> id
            DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "id,depreuse",
                    new QFilter("org", "=", bill.get("org_id")).toArray());
            // Maps depreciation use to asset book for this bill's org. Collectors.toMap throws
            // IllegalStateException if one org has two books with the same depreuse.
            Map bookMap = books.stream().collect(Collectors.toMap(v -> v.get("depreuse"), v -> v.get("id")));

            // Reads the change items listed in the bill's change type entries, one row per entry.
            DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_type",
                    "changetypeentry.changeitem changeitem",
                    new QFilter("id", "=", bill.get("changetype_id")).toArray());
            // 来自变动类型明细
            Set<Object> chgItemIds = changeItems.stream().map(v -> v.get("changeitem")).collect(Collectors.toSet());

            // Works on a copy because retainAll mutates its receiver, and the cached id set must
            // stay whole for the next bill.
            Set<Object> depreChgItemCopy = new HashSet<>(depreChgItemIds);
            // 交集不为空
            depreChgItemCopy.retainAll(chgItemIds);
            if (!depreChgItemCopy.isEmpty()) {

                // 获取已有的动态属性记录（不会重复生成）
                DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");

                // Collects the master ids of the cards on the field entries, because
                // fa_card_dynamic.realcard is matched against master ids below.
                Set masterIdSet = new HashSet<>();
                for (DynamicObject fieldEntry : fieldEntries) {
                    masterIdSet.add(fieldEntry.get("realcard1.masterid"));
                }

                // Existing dynamic records are fetched once per bill and then matched in memory
                // for each entry.
                DynamicObjectCollection alreadyDynamic = QueryServiceHelper.query("fa_card_dynamic",
                        String.join(",", "realcard", "depreuse"),
                        new QFilter("realcard", "in", masterIdSet).toArray());

                for (DynamicObject fieldEntry : fieldEntries) {
                    String fullField = fieldEntry.getString("field");
                    boolean dynamic = fieldEntry.getBoolean("isadjustdepre1");
                    // An entry qualifies only when it is flagged isadjustdepre1 and its
                    // topic.number field is one of the cached depreciation items.
                    if (dynamic && depreChgItemStr.contains(fullField)) {
                        Object realCardId = fieldEntry.get("realcard1.masterid");
                        Object depreUseId = fieldEntry.get("depreuse1_id");

                        // A card with a record already present for the same depreciation use is
                        // skipped, so re-auditing never duplicates records in the table.
                        boolean exist = alreadyDynamic.stream()
                                .anyMatch(v -> v.get("realcard").equals(realCardId) && v.get("depreuse").equals(depreUseId));
                        if (exist) {
                            continue;
                        }

                        String dynamicKey = StringUtils.join(new String[]{realCardId.toString(), depreUseId.toString(), bill.getPkValue().toString()}, ":");
                        if (dynamicCardSet.add(dynamicKey)) {
                            DynamicObject dynamicCard = new DynamicObject(cardType);
                            dynamicCard.set("realcard", realCardId);
                            // Gets null when the org has no asset book for this depreciation use.
                            dynamicCard.set("assetbook", bookMap.get(depreUseId));
                            dynamicCard.set("depreuse", depreUseId);
                            dynamicCard.set("date", fieldEntry.getDate("bizdate1"));
                            // Always the fixed name fa_change_dept, which also names the metric in
                            // sendAuditMetrics.
                            dynamicCard.set("entityname", getEntityName());
                            dynamicCard.set("changebillid", bill.getPkValue());
                            dynamicCards.add(dynamicCard);
                        }
                    }
                }
            }
        }
        if (!dynamicCards.isEmpty()) {
            // A single save covers the new records of every bill in the operation.
            SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
        }
    }

    private String getEntityName() {
        return "fa_change_dept";
    }

    private void handleAddNewPeriodChange(DynamicObject[] dataEntities) {
        // Only change items that both generate vouchers and are marked as changes take part in the
        // opening-value write-back.
        String changeItemFields = Fa.comma("topic", "number", "backfield");
        QFilter[] changeItemFilters = new QFilter[]{
                new QFilter("isgenvoucher", "=", Boolean.TRUE),
                new QFilter("ischange", "=", Boolean.TRUE)
        };
        DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_item", changeItemFields,
                changeItemFilters);
        // Keys use the same topic.number form as the field entry's field value, for example
        // "fa_card_real.x" maps to that item's back field. A repeated topic.number would make
        // toMap throw.
        Map<String, String> changeItemMap = changeItems.stream()
                .collect(Collectors.toMap(v -> Fa.dot(v.getString("topic"), v.getString("number")),
                v -> v.getString("backfield"))
                );

        // Detection and update run bill by bill, so each bill loads and saves its own cards.
        for (DynamicObject entity : dataEntities) {
            Set<ChangeInfo> changeInfoSet = getChangeInfo(entity, changeItemMap);
            updateInitFields(entity, changeItemMap, changeInfoSet);
        }
    }

    private Set<ChangeInfo> getChangeInfo(DynamicObject entity, Map<String, String> changeItemMap) {
        Date changeDate = entity.getDate("changedate");
        DynamicObjectCollection fieldEntry = entity.getDynamicObjectCollection("fieldentry");
        // 找出财务卡片所属期间
        Set<Long> periodIds = fieldEntry.stream()
                .map(v -> v.getDynamicObject(Fa.dot("fincard1", "period")))
                .filter(Objects::nonNull)
                .map(v -> v.getLong("id"))
                .collect(Collectors.toSet());
        // All periods referenced by this bill's financial cards are read in one query, and their
        // dates are then looked up by id.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id, begindate, enddate",
                new QFilter("id", "in", periodIds).toArray());
        Map<Long, DynamicObject> periodMap = periods.stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        // A set, so several entries changing the same field on the same card pair yield one
        // write-back.
        Set<ChangeInfo> changeInfoSet = new HashSet<>(fieldEntry.size());
        for (DynamicObject row : fieldEntry) {
            DynamicObject finCard = row.getDynamicObject("fincard1");
            DynamicObject period = finCard.getDynamicObject("period");
            // Entries whose financial card has no period are never treated as a first change.
            if (period == null) {
                continue;
            }
            period = periodMap.get(period.getLong("id"));
            Date beginDate = period.getDate("begindate");
            Date endDate = period.getDate("enddate");

            // Both ends are inclusive. With a period of 1 Mar to 31 Mar, a change dated 31 Mar
            // qualifies, while one dated 1 Apr is skipped.
            if (changeDate.compareTo(beginDate) >= 0 && changeDate.compareTo(endDate) <= 0) {
                String field = row.getString("field");
                if (!changeItemMap.containsKey(field)) {
                    continue;
                }
                // 更新期初
                DynamicObject realCard = row.getDynamicObject("realcard1");
                // Splits "topic.number" into the card entity name and the property key on that
                // entity.
                String[] split = field.split("\\.");
                // 数据所在的卡片实体：资产卡片或财务卡片
                DynamicObject card = "fa_card_real".equals(split[0]) ? realCard : finCard;
                // The property type, taken from the loaded card's type, decides below how an unset
                // opening value is recognised.
                DynamicProperty prop = card.getDynamicObjectType().getProperty(split[1]);

                // 期初回写字段
                String initBackField = changeItemMap.get(field);
                log.info("getChangeInfo: queryOne -> entityName：{}; selectFields:{}; filters:{}", split[0],
                        initBackField, JSON.toJSONString(new QFilter("id", "=", card.getPkValue())));
                // The back field is read straight from the card's own entity by id, so the check
                // sees the stored opening value rather than anything on the bill.
                card = QueryServiceHelper.queryOne(split[0], initBackField, new QFilter("id", "=", card.getPkValue()).toArray());
                boolean firstChange;
                // 只考虑金额字段、基础资料字段的变动
                // 金额类型
                if (prop instanceof DecimalProp) {

                    BigDecimal init = card.getBigDecimal(initBackField);
                    // 期初为空，代表首次变更
                    firstChange = (FaCardInitFieldUtil.INIT_DECIMAL_VAL.compareTo(init) == 0);
                } else if (prop instanceof BasedataProp) {
                    long init = card.getLong(initBackField);
                    // 期初为空，代表首次变更
                    firstChange = (init == -1L);
                } else {
                    // Changes to other property kinds never get an opening-value write-back.
                    continue;
                }

                if (!firstChange) {
                    continue;
                }

                long realCardId = realCard.getLong("id");
                long finCardId = finCard.getLong("id");

                // Equality of ChangeInfo decides both duplicate removal here and the contains
                // lookup in updateInitFields.
                changeInfoSet.add(new ChangeInfo(realCardId, finCardId, field));
            }
        }
        return changeInfoSet;
    }

    private void updateInitFields(DynamicObject entity, Map<String, String> changeItemMap,
            Set<ChangeInfo> changeInfoSet) {

        // Ids are split by the entity named in the field, so each card kind is loaded and saved as
        // its own batch.
        Set<Long> realCardIds = new HashSet<>(changeInfoSet.size());
        Set<Long> finCardIds = new HashSet<>(changeInfoSet.size());

        for (ChangeInfo changeInfo : changeInfoSet) {
            String field = changeInfo.getField();
            String[] splitField = field.split("\\.");
            if ("fa_card_real".equals(splitField[0])) {
                realCardIds.add(changeInfo.getRealCardId());
            } else {
                finCardIds.add(changeInfo.getFinCardId());
            }
        }

        // Full cards are loaded, unlike the query rows above, so they can be modified and saved.
        DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardIds.toArray(),
                EntityMetadataCache.getDataEntityType("fa_card_real"));
        Map<Long, DynamicObject> realCard4Update = Arrays.stream(realCards)
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        DynamicObject[] finCards = BusinessDataServiceHelper.load(finCardIds.toArray(),
                EntityMetadataCache.getDataEntityType("fa_card_fin"));
        Map<Long, DynamicObject> finCard4Update = Arrays.stream(finCards)
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        DynamicObjectCollection fieldEntry = entity.getDynamicObjectCollection("fieldentry");
        // Entries are walked again and rebuilt into ChangeInfo keys, because the set keeps only
        // ids and the field, while beforevalue lives on the entry.
        for (DynamicObject row : fieldEntry) {
            long realCardId = row.getLong(Fa.id("realcard1"));
            long finCardId = row.getLong(Fa.id("fincard1"));
            String field = row.getString("field");

            ChangeInfo changeInfo = new ChangeInfo(realCardId, finCardId, field);

            if (!changeInfoSet.contains(changeInfo)) {
                continue;
            }
            String[] split = field.split("\\.");
            DynamicObject card = "fa_card_real".equals(split[0]) ? realCard4Update.get(realCardId)
                    : finCard4Update.get(finCardId);
            String beforeValueStr = row.getString("beforevalue");
            // The stored before value text is converted to the type of the target property, such
            // as a decimal or a base data id, before it is set.
            Object beforeValue = FaChangeBillUtil.parseValue(card.getDynamicObjectType(), split[1], beforeValueStr);

            String initBackField = changeItemMap.get(field);
            // The value before the first change in the period becomes the card's opening value.
            card.set(initBackField, beforeValue);
        }

        if (!realCard4Update.isEmpty()) {
            // Every loaded card is saved, including one that had several fields written back.
            SaveServiceHelper.save(realCard4Update.values().toArray(new DynamicObject[0]));
        }

        if (!finCard4Update.isEmpty()) {
            SaveServiceHelper.save(finCard4Update.values().toArray(new DynamicObject[0]));
        }
    }

    private void sendAuditMetrics(DynamicObject[] dataEntities) {
        // Any exception is logged and swallowed, so metric reporting never fails the operation.
        try {
            // 业务指标：fa_change_dept_audit
            // 字段修改的数量
            int totalFieldEntryCount = 0;
            for (DynamicObject entity : dataEntities) {
                DynamicObjectCollection fieldEntry = entity.getDynamicObjectCollection("fieldentry");
                // A bill without a field entry collection adds nothing to the total.
                if (fieldEntry != null) {
                    totalFieldEntryCount += fieldEntry.size();
                }
            }
            long cost = System.currentTimeMillis() - startTime;
            Map<String, String> labels = new HashMap<>(8);

            labels.put("fieldEntryCount", String.valueOf(totalFieldEntryCount));
            // 分布式跟踪
            labels.put("traceId", RequestContext.get().getTraceId());
            // 用户id
            labels.put("userId", String.valueOf(RequestContext.get().getCurrUserId()));
            // 变动单的数量
            labels.put("billCount", String.valueOf(dataEntities.length));
            labels.put("cost", String.valueOf(cost));
            labels.put("dataCount", String.valueOf(totalFieldEntryCount));
            // With two bills of 3 and 4 entries, fieldEntryCount, dataCount and the metric value
            // are all 7 and billCount is 2.
            FaMetricsServiceHelper.bizMetrics("fa_change_dept_audit", new Date(), labels, totalFieldEntryCount);
        } catch (Exception ex) {
            log.error("fa_change_dept_audit BizMetrics Error", ex);
        }
    }
}
