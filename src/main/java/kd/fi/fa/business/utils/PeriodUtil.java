/*
 * Looks up accounting periods (bd_period) of a period type: the period that holds a date, the
 * number of periods between two dates and the period number of a period.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;

public class PeriodUtil {

    private static final String PERIOD = "bd_period";

    private static QFilter[] dateFilters(Date date, Object periodTypeId) {
        // Both bounds compare against the day start, so a date matches the period whose begin date
        // is on or before that day and whose end date is on or after it.
        Date day = DateUtil.getCurrentDayStart(date);
        return new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", "<=", day), new QFilter("enddate", ">=", day)};
    }

    /**
     * 日期所在期间，只含所给字段；没有时返回null
     */
    public static DynamicObject getPeriodByDate(Date date, String fields, Long periodTypeId) {
        return QueryServiceHelper.queryOne(PERIOD, fields, dateFilters(date, periodTypeId));
    }

    /**
     * 日期所在期间的完整数据；没有时返回null
     */
    public static DynamicObject getPeriodFullObjByDate(Date date, Long periodTypeId) {
        // Only the id is queried first; the whole period is then loaded by that id, so a date
        // outside every period returns null without a load.
        DynamicObject period = getPeriodByDate(date, "id", periodTypeId);
        return period == null ? null : BusinessDataServiceHelper.loadSingle(period.getLong("id"), PERIOD);
    }

    /**
     * endDate所在期间减去beginDate所在期间的期间数，如同一期间为0、下一期间为1
     */
    public static int getDiffBetweenPeriods(Date beginDate, Date endDate, Object periodTypeId) {
        DynamicObject beginPeriod = QueryServiceHelper.queryOne(PERIOD, "begindate", dateFilters(beginDate, periodTypeId));
        DynamicObject endPeriod = QueryServiceHelper.queryOne(PERIOD, "begindate", dateFilters(endDate, periodTypeId));
        // Both dates must fall in a period of this type; otherwise queryOne yields null and this
        // line throws a NullPointerException.
        Date from = beginPeriod.getDate("begindate");
        Date to = endPeriod.getDate("begindate");
        boolean forward = !to.before(from);
        // Counts periods whose begin date lies after the earlier period's and up to the later
        // one's. Example: monthly periods, begin in March and end in June count April, May and
        // June, giving 3; swapping the dates gives -3.
        int count = QueryServiceHelper.query(PERIOD, "id", new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", ">", forward ? from : to), new QFilter("begindate", "<=", forward ? to : from)}).size();
        return forward ? count : -count;
    }

    /**
     * 期间的期间号（年内第几期）
     */
    public static int getPeriodNumberById(Long periodId) {
        // The period id must exist, since a missing row makes queryOne return null before getInt.
        return QueryServiceHelper.queryOne(PERIOD, "periodnumber", new QFilter[]{new QFilter("id", "=", periodId)}).getInt("periodnumber");
    }
}
