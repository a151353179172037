/*
 * Date helpers built on java.time that use the JVM default time zone. They compare dates with null
 * ordered first, cut a date to the start or end of its day, and count calendar days between two
 * dates. Every day-level helper goes through toLocalDate, so results follow the default zone.
 */
package kd.fi.fa.common.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * 短日期格式 yyyy-MM-dd
     */
    public static SimpleDateFormat getShortDate() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * 比较两个日期（含时分秒）；null 早于任何日期
     */
    public static int compareDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Two nulls compare as 0, and a single null is the smaller of the two.
            return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
        }
        // signum narrows Date.compareTo to -1, 0 or 1.
        return Integer.signum(date1.compareTo(date2));
    }

    /**
     * 只比较年月日，忽略时分秒；null 早于任何日期
     */
    public static int compareShortDate(Date date1, Date date2) {
        // Both dates are cut to midnight, so two times on the same day compare as 0. A null stays
        // null and keeps the null ordering of compareDate.
        return compareDate(getCurrentDayStart(date1), getCurrentDayStart(date2));
    }

    /**
     * 当天 00:00:00
     */
    public static Date getCurrentDayStart(Date date) {
        return getDateFormat(date, false);
    }

    /**
     * 去掉时分秒，取当天 00:00:00
     */
    public static Date stripTime(Date date) {
        return getDateFormat(date, false);
    }

    /**
     * isEnd 为 true 时取当天 23:59:59，否则取当天 00:00:00
     */
    public static Date getDateFormat(Date date, boolean isEnd) {
        if (date == null) {
            return null;
        }
        // The end of the day is 23:59:59 with zero milliseconds, so a time such as 23:59:59.500
        // falls after it.
        LocalTime time = isEnd ? LocalTime.of(23, 59, 59) : LocalTime.MIDNIGHT;
        return Date.from(toLocalDate(date).atTime(time).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 两个日期相差的天数（endDate - beginDate，忽略时分秒）
     */
    public static int getDiffDays(Date beginDate, Date endDate) {
        // Counts whole calendar days, not 24-hour spans: 23:00 on one day to 01:00 on the next
        // gives 1. A begin date after the end date gives a negative count. Both arguments must be
        // non-null, since toLocalDate reads them directly.
        return (int) ChronoUnit.DAYS.between(toLocalDate(beginDate), toLocalDate(endDate));
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
