/*
 * Stand-in for the platform (another application's helper): the periods of bd_period (periodtype, periodyear,
 * periodnumber, begindate, enddate, isadjustperiod).
 */
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodUtil {
    /**
     * The period just before the given one in its period type (by year, then number), or null;
     * adjustment periods count only when includeAdjust is true.
     */
    public static DynamicObject getPreviousPeriod(Long periodId, boolean includeAdjust) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        int year = period.getInt("periodyear");
        QFilter before = new QFilter("periodyear", "<", year).or(new QFilter("periodyear", "=", year).and("periodnumber", "<", period.getInt("periodnumber")));
        QFilter type = new QFilter("periodtype", "=", period.getLong("periodtype.id"));
        QFilter adjust = includeAdjust ? null : new QFilter("isadjustperiod", "=", false);
        DynamicObject[] found = BusinessDataServiceHelper.load("bd_period", "id", new QFilter[] {type, before, adjust}, "periodyear desc, periodnumber desc");
        return found.length == 0 ? null : found[0];
    }
}
