/*
 * Shared lookups of the fixed-asset business: the asset books of orgs (all, normal, main,
 * abandoned or tax), the current-period range of books, neighbouring periods, global bill
 * parameters and whether the customer is new. Abandoned books have status D; tax books have a
 * depreciation use with taxdepre set; normal books are neither.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;

public class FaBizUtils {

    private static final String ASSET_BOOK = "fa_assetbook";

    private static final String BOOK_FIELDS = "id,number,name,org,depreuse,depresystem,periodtype,startperiod,curperiod,mxcloseperiod,status,ismainbook";

    /** 非废弃（状态D）且非税务折旧的账簿 */
    private static QFilter[] normalBookFilters(QFilter orgFilter) {
        // Both conditions are needed: a tax book with a status other than D is still dropped, and
        // so is an abandoned book that is not a tax book.
        return new QFilter[]{orgFilter, new QFilter("status", "!=", "D"), new QFilter("depreuse.taxdepre", "=", Boolean.FALSE)};
    }

    /**
     * 组织的全部账簿，每个组织都有一项（无账簿时为空列表）
     */
    public static Map<Long, List<DynamicObject>> loadAllAssetBooksByOrgIds(Collection<Long> orgIds) {
        // The grouping is the same as for normal books but uses only the org filter, so abandoned
        // and tax books are included.
        return groupByOrg(orgIds, new QFilter[]{new QFilter("org", "in", orgIds)});
    }

    /**
     * 组织的正常账簿（非废弃、非税务折旧），每个组织都有一项（无账簿时为空列表）
     */
    public static Map<Long, List<DynamicObject>> loadAllNormalBooksByOrgIds(Collection<Long> orgIds) {
        return groupByOrg(orgIds, normalBookFilters(new QFilter("org", "in", orgIds)));
    }

    private static Map<Long, List<DynamicObject>> groupByOrg(Collection<Long> orgIds, QFilter[] filters) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Pre-filling every org guarantees an entry, possibly an empty list, for orgs with no
            // matching book.
            result.put(orgId, new ArrayList<>(2));
        }
        // Books load in ascending id order, so each org's list keeps that order.
        for (DynamicObject book : BusinessDataServiceHelper.load(ASSET_BOOK, BOOK_FIELDS, filters, "id")) {
            // Books are keyed by org_id; an org id that was not pre-filled gets a new list instead
            // of failing.
            result.computeIfAbsent(book.getLong("org_id"), k -> new ArrayList<>(2)).add(book);
        }
        return result;
    }

    /**
     * 组织的主账簿；没有主账簿的组织没有此项
     */
    public static Map<Long, DynamicObject> loadMainBookByOrgIds(Collection<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>(orgIds.size());
        for (DynamicObject book : BusinessDataServiceHelper.load(ASSET_BOOK, BOOK_FIELDS,
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("ismainbook", "=", Boolean.TRUE)})) {
            // If an org has two main books, the later one loaded replaces the earlier one.
            result.put(book.getLong("org_id"), book);
        }
        return result;
    }

    /**
     * 组织下废弃账簿或税务折旧账簿，键为“组织id_折旧用途id”
     */
    public static Set<String> loadAbandonAndTaxBooksByOrgIds(Collection<Long> orgIds) {
        // The OR clause is ANDed with the org filter, so a book qualifies by being abandoned,
        // being a tax book, or both.
        QFilter abandonOrTax = new QFilter("status", "=", "D").or(new QFilter("depreuse.taxdepre", "=", Boolean.TRUE));
        Set<String> result = new HashSet<>(8);
        for (DynamicObject book : QueryServiceHelper.query(ASSET_BOOK, "org,depreuse",
                new QFilter[]{new QFilter("org", "in", orgIds), abandonOrTax})) {
            // Key example: org 100 with depreciation use 7 gives "100_7"; membership must be
            // tested with the same format.
            result.add(book.getLong("org") + "_" + book.getLong("depreuse"));
        }
        return result;
    }

    /**
     * 组织的主账簿，含启用期间的开始日期（begindate）
     */
    public static DynamicObject getAsstBookByOrg(Long orgId) {
        // The alias begindate exposes the start period's begin date as a top-level field of the
        // returned row.
        return getAsstBookByOrg(orgId, "id,org,depreuse,periodtype,startperiod,curperiod,startperiod.begindate begindate");
    }

    public static DynamicObject getAsstBookByOrg(Long orgId, String fields) {
        // Only org and the main-book flag are filtered, so a main book's status is not checked.
        return QueryServiceHelper.queryOne(ASSET_BOOK, fields,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", Boolean.TRUE)});
    }

    public static DynamicObject getAsstBookByOrgAndDepreuse(Long orgId, Long depreUseId, String fields) {
        // Matches on org and depreciation use without a status filter; fields decides which
        // columns come back.
        return QueryServiceHelper.queryOne(ASSET_BOOK, fields,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
    }

    /**
     * 组织的正常账簿，主账簿在前，含当前期间的开始、结束日期（begindate、enddate）
     */
    public static List<DynamicObject> getAsstBooksByOrg(Long orgId) {
        // Non-main books are ordered by id after the main book, and the copy into an ArrayList
        // gives a modifiable list.
        return new ArrayList<>(QueryServiceHelper.query(ASSET_BOOK,
                "id,name,status,org,depreuse,curperiod,curperiod.begindate begindate,curperiod.enddate enddate",
                normalBookFilters(new QFilter("org", "=", orgId)), "ismainbook desc,id"));
    }

    /**
     * 组织的全部账簿，含当前期间的开始、结束日期（begindate、enddate）
     */
    public static DynamicObjectCollection getAllBookByOrg(Long orgId) {
        // Unlike getAsstBooksByOrg, this applies no status or tax filter and no ordering.
        return QueryServiceHelper.query(ASSET_BOOK,
                "id,org,depreuse,curperiod,curperiod.begindate begindate,curperiod.enddate enddate",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * 日期是否落在每个账簿当前期间的日期范围内（按天比较）
     */
    public static boolean isCurrentDate(Date date, List<DynamicObject> assetBooks) {
        // Each book must carry the begindate and enddate aliases, as the two by-org queries above
        // return them; an empty list returns true.
        for (DynamicObject book : assetBooks) {
            // Both bounds are inclusive: a date equal to begindate or enddate passes, while one
            // day outside either bound fails the whole check.
            if (DateUtil.compareShortDate(date, book.getDate("begindate")) < 0
                    || DateUtil.compareShortDate(date, book.getDate("enddate")) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 组织下各正常账簿的当前期间是否一致；不一致时返回提示，一致时返回null
     */
    public static String checkOrgBookCurPeriodEqual(Long orgId) {
        // The current periods are collected as a set of distinct ids: one id means the books
        // agree, and no books at all also returns null.
        Set<Long> curPeriodIds = new HashSet<>(4);
        for (DynamicObject book : QueryServiceHelper.query(ASSET_BOOK, "curperiod", normalBookFilters(new QFilter("org", "=", orgId)))) {
            curPeriodIds.add(book.getLong("curperiod"));
        }
        if (curPeriodIds.size() > 1) {
            return ResManager.loadKDString("核算组织下各资产账簿的当前期间不一致，请先将各账簿结账至同一期间。", "FaBizUtils_0", "fi-fa-business");
        }
        return null;
    }

    /**
     * 相邻期间：同一期间类型内按开始日期排序，offset为1取下一期，-1取上一期；没有时返回null
     */
    public static DynamicObject queryNeighborPeriod(Long periodId, int offset) {
        // The period is loaded with its type and begin date, which the neighbour search needs.
        DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodtype,begindate,enddate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        return period == null ? null : queryNeighborPeriodByDo(period, offset);
    }

    public static DynamicObject queryNeighborPeriodByDo(DynamicObject period, int offset) {
        // An offset of 0 returns the given period itself without running a query.
        if (offset == 0) {
            return period;
        }
        QFilter typeFilter = new QFilter("periodtype", "=", period.getLong("periodtype.id"));
        // The comparison is strictly later or earlier, so the period itself is excluded.
        QFilter dateFilter = new QFilter("begindate", offset > 0 ? ">" : "<", period.getDate("begindate"));
        // The query is limited to |offset| rows in the direction's order: offset 2 fetches the
        // next two periods ascending, and the last of them is the target.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", new QFilter[]{typeFilter, dateFilter},
                offset > 0 ? "begindate asc" : "begindate desc", Math.abs(offset));
        // Fewer rows than |offset| means the period type has no period that far away, for example
        // the next period after the last one defined.
        if (periods.size() < Math.abs(offset)) {
            return null;
        }
        // The target period is reloaded by id as a full object.
        return BusinessDataServiceHelper.loadSingle(periods.get(periods.size() - 1).getLong("id"), "bd_period");
    }

    /**
     * 各期间当期维护中的卡片里，当期已有该业务单据（如合并单转入）的实物卡片主卡id
     *
     * @param periodId2RealMasterIds key：期间id，value：实物卡片主卡id
     */
    public static Set<Long> filterHasCurPeriodBizFinIds(Map<Long, Set<Long>> periodId2RealMasterIds, String entity) {
        Set<Long> result = new HashSet<>(8);
        // entity must be a key of BIZ_PERIOD_MASTER_FIELDS, and the only key set is fa_mergebill.
        String[] fields = BIZ_PERIOD_MASTER_FIELDS.get(entity);
        for (Map.Entry<Long, Set<Long>> entry : periodId2RealMasterIds.entrySet()) {
            // One query runs per period; the master-id field is aliased as masterid and restricted
            // to that period and its card ids.
            for (DynamicObject row : QueryServiceHelper.query(entity, fields[1] + " masterid", new QFilter[]{
                    new QFilter(fields[0], "=", entry.getKey()), new QFilter(fields[1], "in", entry.getValue())})) {
                result.add(row.getLong("masterid"));
            }
        }
        return result;
    }

    /** 业务单据的期间字段和实物卡片主卡id字段 */
    private static final Map<String, String[]> BIZ_PERIOD_MASTER_FIELDS = new HashMap<>(2);

    static {
        // Index 0 holds the period field and index 1 the real-card master-id field, as
        // filterHasCurPeriodBizFinIds reads them.
        BIZ_PERIOD_MASTER_FIELDS.put("fa_mergebill", new String[]{"mergeperiod", "inentryentity.inrealcardmasterid"});
    }

    /**
     * 全局（组织0）单据参数的值
     */
    public static boolean getCacheParam(String param) {
        // Passing all nulls means org 0 and no entity condition.
        return FaBillParamUtils.getBooleanValue(null, null, null, param);
    }

    /**
     * 新客户：还没有任何组织初始化过按期分割开关
     */
    public static boolean isNewCustomer() {
        // A row with this param in any org, whether enabled or not, makes the customer count as
        // existing.
        return !QueryServiceHelper.exists("fa_billparam", new QFilter[]{new QFilter("param", "=", "split.currentperiod.enable")});
    }
}
