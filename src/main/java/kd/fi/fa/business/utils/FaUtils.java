/*
 * Gathers shared fixed-asset helpers: sizing hash collections, rounding decimal fields to the
 * scale their metadata declares, turning field values into forms comparable with stored text,
 * finding the period that holds a date, and reading orgs' main asset books. The two main-book
 * methods share mainBookFilters and differ only in returning query rows or loaded data entities.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 固定资产通用工具
 */
public class FaUtils {

    /** 元数据未声明精度时的小数位数 */
    private static final int DEFAULT_SCALE = 10;

    private FaUtils() {
    }

    /**
     * 按 4/3 倍取集合初始容量，放入 size 个元素时不扩容（负载因子 0.75）
     */
    public static int getInitialCapacity43(int size) {
        // Example: size 6 gives 24 / 3 + 1 = 9, and 9 × 0.75 = 6.75 holds six entries; size 7
        // gives 28 / 3 + 1 = 10, holding 7.5.
        return size * 4 / 3 + 1;
    }

    /**
     * 实体（含分录）上小数字段在元数据中声明的精度
     */
    public static int getBigDecimalScaleFromMeta(MainEntityType entityType, String field) {
        IDataEntityProperty prop = entityType.getAllFields().get(field);
        // A field that is missing or is not a decimal field falls back to 10 places.
        return prop instanceof DecimalProp ? ((DecimalProp) prop).getScale() : DEFAULT_SCALE;
    }

    /**
     * 把小数字段按精度四舍五入
     */
    public static void updateScale(DynamicObject dataEntity, String field, int scale) {
        BigDecimal value = dataEntity.getBigDecimal(field);
        if (value != null) {
            // A null value is left untouched; HALF_UP turns 2.345 at scale 2 into 2.35.
            dataEntity.set(field, value.setScale(scale, RoundingMode.HALF_UP));
        }
    }

    /**
     * 取字段值用于和变更前值（文本）比较：基础资料取 id，布尔取 "1"/"0"，日期取 yyyy-MM-dd，其余取原值
     */
    public static Object getValueFromDy(DynamicObject dy, String field) {
        if (dy.getDataEntityType().getProperty(field) instanceof BasedataProp) {
            return dy.get(Fa.id(field));
        }
        Object value = dy.get(field);
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return DateUtil.getShortDate().format((Date) value);
        }
        return value;
    }

    /**
     * 日期所在的会计期间（按期间类型），没有时返回 null
     */
    public static DynamicObject getPeriodByDate(Date date, Long periodTypeId) {
        if (date == null) {
            return null;
        }
        // Matching is by the start of the day, so the time of day on date plays no part in which
        // period is chosen.
        Date day = DateUtil.getCurrentDayStart(date);
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", "<=", day), new QFilter("enddate", ">=", day)};
        return QueryServiceHelper.queryOne("bd_period", Fa.comma("id", "number", "begindate", "enddate"), filters);
    }

    /**
     * 组织的主账簿（查询结果，基础资料字段为 id）
     */
    public static DynamicObjectCollection getMainBookByOrgIds(Collection<Long> orgIds) {
        return QueryServiceHelper.query("fa_assetbook", Fa.comma("id", "org", "depreuse", "periodtype", "curperiod"),
                mainBookFilters(orgIds));
    }

    /**
     * 组织的主账簿（完整数据包）
     */
    public static Collection<DynamicObject> getMainBookDyByOrgIds(Collection<Long> orgIds) {
        // Loaded with a field list, so the returned objects carry only these properties.
        DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook",
                Fa.comma("id", "org", "depreuse", "periodtype", "curperiod"), mainBookFilters(orgIds));
        return Arrays.asList(books);
    }

    private static QFilter[] mainBookFilters(Collection<Long> orgIds) {
        // An org with no main book row is absent from the result, and one with several such rows
        // appears once per row.
        return new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("ismainbook", "=", true)};
    }
}
