/*
 * Helpers for asset change bills (fa_change_dept). A field entry row names the changed card field
 * as "topic.number" (fa_card_real.xxx or fa_card_fin.xxx) and keeps the before and after values as
 * text: a basedata value as its id, a date as yyyy-MM-dd, a decimal as its plain text. The helpers
 * convert those texts back to card values, tell which card kinds a bill changes, look up the
 * dynamic (future-applied) card records and the day-based or workload depreciation methods, find
 * future real-card change bills of an org, and copy audited real-card changes (number, barcode,
 * name, model, unit, quantity) onto the unconfirmed inventory records of the cards.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.common.util.Fa;

public class FaChangeBillUtil {

    private static final String CHANGE_BILL = "fa_change_dept";
    private static final String REAL_CARD = "fa_card_real";
    private static final String FIN_CARD = "fa_card_fin";
    private static final String INVENTORY_RECORD = "fa_inventory_record";
    /** 工作量法的折旧方法类型 */
    private static final String WORKLOAD_TYPE = "5";
    /** 实物卡片字段 -> 盘点记录字段 */
    private static final Map<String, String> INVENTORY_FIELDS = new HashMap<>(8);

    static {
        // Only these six real-card fields reach the inventory records; keys are card property
        // names and values are record property names.
        INVENTORY_FIELDS.put("number", "number");
        INVENTORY_FIELDS.put("barcode", "barcode");
        INVENTORY_FIELDS.put("assetname", "name");
        INVENTORY_FIELDS.put("model", "model");
        INVENTORY_FIELDS.put("unit", "unit");
        INVENTORY_FIELDS.put("assetamount", "bookquantity");
    }

    /**
     * 把变更前后值的文本转换为卡片该属性的值：金额为BigDecimal，基础资料为id（空为0），日期为Date，布尔为Boolean
     */
    public static Object parseValue(DynamicObjectType cardType, String propName, String value) {
        // The conversion is chosen by the property's metadata class; an unknown propName gives a
        // null property, which falls through to returning the text unchanged.
        IDataEntityProperty prop = cardType.getProperty(propName);
        boolean empty = value == null || value.trim().isEmpty();
        if (prop instanceof BasedataProp) {
            // Basedata text is an id: " 12 " becomes 12L and blank becomes 0L; non-numeric text
            // throws NumberFormatException.
            return empty ? 0L : Long.parseLong(value.trim());
        }
        if (prop instanceof DecimalProp) {
            return empty ? BigDecimal.ZERO : new BigDecimal(value.trim());
        }
        if (prop instanceof DateProp) {
            if (empty) {
                return null;
            }
            String d = value.trim();
            // A ten-character yyyy-MM-dd text gets a midnight time so Timestamp.valueOf accepts
            // it; longer text must already be in timestamp form.
            return new Date(Timestamp.valueOf(d.length() == 10 ? d + " 00:00:00" : d).getTime());
        }
        if (prop instanceof BooleanProp) {
            // Only "1" or "true" in any case gives true; blank or any other text gives false.
            return !empty && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
        }
        // Other dynamic properties convert through their own type, with blank passed as null;
        // non-dynamic properties return the raw text.
        return prop instanceof DynamicProperty ? ((DynamicProperty) prop).convert(empty ? null : value) : value;
    }

    /**
     * field为“卡片实体.属性”，如 fa_card_fin.assetcat
     */
    public static Object parseValue(String field, String value) {
        // Only the first two dot-separated parts are used, so field must contain a dot.
        String[] split = field.split("\\.");
        return parseValue(EntityMetadataCache.getDataEntityType(split[0]), split[1], value);
    }

    /**
     * 变更单影响的卡片类型：只变更实物卡片字段为实物变更，只变更财务卡片字段为财务变更，两者都有为实物和财务变更
     */
    public static BusyTypeDetailEnum getChangeTypeDetail(DynamicObjectCollection fieldEntries) {
        boolean real = false;
        boolean fin = false;
        for (DynamicObject fieldEntry : fieldEntries) {
            String field = fieldEntry.getString("field");
            // Rows without a field are skipped.
            if (field == null) {
                continue;
            }
            if (field.startsWith(REAL_CARD + ".")) {
                real = true;
            } else if (field.startsWith(FIN_CARD + ".")) {
                fin = true;
            }
        }
        // Any real-card field makes the change real: one real row and one fin row give
        // REAL_FIN_CHG, while no real row, even an empty entry list or only unknown prefixes,
        // gives FIN_CHG.
        if (real) {
            return fin ? BusyTypeDetailEnum.REAL_FIN_CHG : BusyTypeDetailEnum.REAL_CHG;
        }
        return BusyTypeDetailEnum.FIN_CHG;
    }

    /**
     * 按日折旧的折旧方法id
     */
    public static Set<Object> getAllTypeIsDayDepre() {
        return queryDepreMethodIds(new QFilter("type", "in", DepreMethod.DAYDEPRE_SET));
    }

    /**
     * 工作量法的折旧方法id
     */
    public static Set<Object> getAllTypeIsWorkLoad() {
        return queryDepreMethodIds(new QFilter("type", "=", WORKLOAD_TYPE));
    }

    private static Set<Object> queryDepreMethodIds(QFilter filter) {
        Set<Object> ids = new HashSet<>(8);
        // Ids are kept as the raw objects the query returns.
        for (DynamicObject method : QueryServiceHelper.query("fa_depremethod", "id", filter.toArray())) {
            ids.add(method.get("id"));
        }
        return ids;
    }

    /**
     * 卡片的动态属性记录（未来适用）：实物卡片主id -> 有记录的折旧用途id
     */
    public static Map<Long, List<Long>> getDynamicMapList(List<Long> masterIds) {
        Map<Long, List<Long>> result = new HashMap<>(8);
        // Null or empty input returns an empty, modifiable map without querying.
        if (masterIds == null || masterIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("fa_card_dynamic", Fa.comma("realcard", "depreuse"),
                new QFilter("realcard", "in", new HashSet<>(masterIds)).toArray());
        for (DynamicObject row : rows) {
            List<Long> depreUseIds = result.computeIfAbsent(row.getLong("realcard"), k -> new ArrayList<>(2));
            long depreUseId = row.getLong("depreuse");
            // A depreciation use with several dynamic rows for one card is listed once, in
            // query-row order.
            if (!depreUseIds.contains(depreUseId)) {
                depreUseIds.add(depreUseId);
            }
        }
        return result;
    }

    /**
     * 字段分录是否有变化。changeNo为组织参数“变更后值允许为空”：未开启时变更后为空表示该字段不变更
     */
    public static boolean checkChangeStatus(DynamicObject fieldEntry, boolean changeNo) {
        String before = fieldEntry.getString("beforevalue");
        String after = fieldEntry.getString("aftervalue");
        boolean afterEmpty = checkEmptyField(after);
        // Example: before "A", after blank and changeNo false gives false, so the field is treated
        // as unchanged.
        if (afterEmpty && !changeNo) {
            return false;
        }
        boolean beforeEmpty = checkEmptyField(before);
        if (beforeEmpty || afterEmpty) {
            // Exactly one empty side counts as a change, and both empty counts as none; an empty
            // after value only gets here when changeNo is true.
            return beforeEmpty != afterEmpty;
        }
        String b = before.trim();
        String a = after.trim();
        try {
            // Numeric texts compare by value, so "1.0" equals "1"; if either text fails to parse,
            // the trimmed strings are compared exactly.
            return new BigDecimal(b).compareTo(new BigDecimal(a)) != 0;
        } catch (NumberFormatException e) {
            return !b.equals(a);
        }
    }

    /**
     * 值是否为空：null、空白文本、空的基础资料
     */
    public static boolean checkEmptyField(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            // A basedata object whose pk is null or numeric 0 is empty; a non-numeric pk is never
            // empty.
            return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Any other type, such as a number or a date, is not empty, even when it is zero.
        return false;
    }

    /**
     * 实物卡片的必录字段（主信息的变更项目）
     */
    public static List<String> hasMustField() {
        return mustFields(REAL_CARD);
    }

    /**
     * 财务卡片的必录字段
     */
    public static List<String> hasMustFields4FinCard() {
        return mustFields(FIN_CARD);
    }

    private static List<String> mustFields(String cardEntity) {
        List<String> fields = new ArrayList<>(8);
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(cardEntity).getProperties()) {
            // Entry properties are skipped, so only top-level properties flagged must-input are
            // returned, by name.
            if (!(prop instanceof EntryProp) && prop instanceof DynamicProperty && ((DynamicProperty) prop).isMustInput()) {
                fields.add(prop.getName());
            }
        }
        return fields;
    }

    /**
     * 这些实物卡片在该日期之后的已审核实物变更单中，已生成凭证的单据编号
     */
    public static Set<String> getGenVoucherChangeBillNo(Long orgId, Date endDate, Set<Long> realIds) {
        Set<String> billNos = new HashSet<>(4);
        if (realIds == null || realIds.isEmpty()) {
            return billNos;
        }
        // The extra billstatus C filter narrows the shared future-change filters.
        QFilter[] filters = futureRealChangeFilters(orgId, endDate, realIds, new QFilter("billstatus", "=", "C"));
        DynamicObjectCollection bills = QueryServiceHelper.query(CHANGE_BILL, Fa.comma("id", "billno"), filters);
        for (DynamicObject bill : bills) {
            // Vouchers are checked one bill at a time, so each bill costs its own lookup.
            if (FaDepreUtil.hasVoucherV2(Collections.singletonList(bill.get("id")), CHANGE_BILL)) {
                billNos.add(bill.getString("billno"));
            }
        }
        return billNos;
    }

    /**
     * 存在该日期之后的实物变更单的卡片编码
     */
    public static Set<String> checkhaveFutureRealChangeBill(Long orgId, Date endDate, Map<Long, String> realId2number) {
        Set<String> numbers = new HashSet<>(4);
        if (realId2number == null || realId2number.isEmpty()) {
            return numbers;
        }
        // No extra filter is passed here, so future bills of any status count.
        QFilter[] filters = futureRealChangeFilters(orgId, endDate, realId2number.keySet(), null);
        DynamicObjectCollection rows = QueryServiceHelper.query(CHANGE_BILL,
                Fa.comma("fieldentry.realcard1.masterid masterid", "fieldentry.field field"), filters);
        for (DynamicObject row : rows) {
            String field = row.getString("field");
            String number = realId2number.get(row.getLong("masterid"));
            // One row comes back per field entry; the number and prefix checks keep only real-card
            // field rows of the requested cards.
            if (number != null && field != null && field.startsWith(REAL_CARD + ".")) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    private static QFilter[] futureRealChangeFilters(Long orgId, Date endDate, Set<Long> realIds, QFilter other) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", "=", orgId));
        // Only dates strictly after endDate match, so a bill dated exactly on endDate is not in
        // the future.
        filters.add(new QFilter("changedate", ">", endDate));
        filters.add(new QFilter("fieldentry.realcard1.masterid", "in", realIds));
        // The like pattern with % matches any field of the real card.
        filters.add(new QFilter("fieldentry.field", "like", REAL_CARD + ".%"));
        if (other != null) {
            filters.add(other);
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 审核变更单后，把实物卡片编码、条码、名称、规格型号、计量单位、数量的变更后值写到这些卡片未确认的盘点记录上
     */
    public static void updateInventoryRecord(DynamicObject[] changeBills) {
        DynamicObjectType recordType = EntityMetadataCache.getDataEntityType(INVENTORY_RECORD);
        // 卡片id -> 字段 -> 变更后值
        Map<Long, Map<String, String>> cardChanges = new HashMap<>(8);
        for (DynamicObject bill : changeBills) {
            for (DynamicObject fieldEntry : bill.getDynamicObjectCollection("fieldentry")) {
                String field = fieldEntry.getString("field");
                // Only real-card rows of the six mapped fields pass; for example
                // fa_card_real.assetname maps to the record's name.
                if (field == null || !field.startsWith(REAL_CARD + ".")) {
                    continue;
                }
                String propName = INVENTORY_FIELDS.get(field.substring(REAL_CARD.length() + 1));
                if (propName == null) {
                    continue;
                }
                // Changes are keyed by real-card id; when several rows change the same field of
                // one card, the last one processed wins.
                cardChanges.computeIfAbsent(fieldEntry.getLong(Fa.id("realcard1")), k -> new HashMap<>(4))
                        .put(propName, fieldEntry.getString("aftervalue"));
            }
        }
        if (cardChanges.isEmpty()) {
            return;
        }
        // This light load only gathers the ids of records whose billstate is not C.
        DynamicObject[] records = BusinessDataServiceHelper.load(INVENTORY_RECORD, Fa.comma("id", "realcard", "billstate"),
                new QFilter[]{new QFilter("realcard", "in", cardChanges.keySet()), new QFilter("billstate", "!=", "C")});
        if (records.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            ids.add(record.getPkValue());
        }
        // The records are reloaded with the full type so every property can be set and the whole
        // record saved.
        DynamicObject[] fullRecords = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(INVENTORY_RECORD));
        for (DynamicObject record : fullRecords) {
            Map<String, String> changes = cardChanges.get(record.getLong(Fa.id("realcard")));
            if (changes == null) {
                continue;
            }
            for (Map.Entry<String, String> change : changes.entrySet()) {
                // The after-value text is converted with the inventory record's property types,
                // not the card's.
                record.set(change.getKey(), parseValue(recordType, change.getKey(), change.getValue()));
            }
            // 账面数量变了，盈亏数量随之重算
            if (changes.containsKey("bookquantity")) {
                // Example: an inventory quantity of 8 against a new book quantity of 10 gives a
                // difference of -2.
                record.set("difference", record.getBigDecimal("inventoryquantity").subtract(record.getBigDecimal("bookquantity")));
            }
        }
        // All loaded records are saved in one call.
        SaveServiceHelper.save(fullRecords);
    }
}
