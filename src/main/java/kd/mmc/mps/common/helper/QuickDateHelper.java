/*
 * Date ranges of the quick date options: each range is {first day, last day}, both at 00:00, the
 * last day included.
 */
package kd.mmc.mps.common.helper;

import java.util.Calendar;
import java.util.Date;

public class QuickDateHelper {

    /** 今天 */
    public static Date[] getToday() {
        Calendar today = today();
        return new Date[]{today.getTime(), today.getTime()};
    }

    /** 本周：周一至周日 */
    public static Date[] getThisWeek() {
        Calendar start = today();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and this turns it into the number of
        // days back to Monday. For Monday (2), (2+5)%7 = 0. For Saturday (7), 12%7 = 5. For Sunday
        // (1), 6%7 = 6, so a Sunday closes the week that began six days earlier.
        int offset = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        start.add(Calendar.DAY_OF_MONTH, -offset);
        return new Date[]{start.getTime(), addDays(start.getTime(), 6)};
    }

    /** 本月 */
    public static Date[] getThisMonth() {
        return month(0);
    }

    /** 上月 */
    public static Date[] getLastMonth() {
        return month(-1);
    }

    /** 本年 */
    public static Date[] getThisYear() {
        return year(0);
    }

    /** 去年 */
    public static Date[] getLastYear() {
        return year(-1);
    }

    /** 近几个月：往前推若干个月的同一天至今天 */
    public static Date[] getNearlyMonth(int months) {
        Calendar start = today();
        Date end = start.getTime();
        // Calendar.add clamps the day to the target month, so from the 31st with months = 1 the
        // start is the last day of the previous month. months = 0 gives today to today.
        start.add(Calendar.MONTH, -months);
        return new Date[]{start.getTime(), end};
    }

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static Date[] month(int shift) {
        Calendar start = today();
        // The day is set to 1 before the month shift, so the start is always a first of month. The
        // end is the next first minus one day, for example February 1 → March 1 → February 28 or
        // 29.
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, shift);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.DAY_OF_MONTH, -1);
        return new Date[]{start.getTime(), end.getTime()};
    }

    private static Date[] year(int shift) {
        Calendar start = today();
        // Works like month(): January 1 of the shifted year, and the end is the next January 1
        // minus one day, which is December 31.
        start.set(Calendar.DAY_OF_YEAR, 1);
        start.add(Calendar.YEAR, shift);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.YEAR, 1);
        end.add(Calendar.DAY_OF_MONTH, -1);
        return new Date[]{start.getTime(), end.getTime()};
    }

    /**
     * Each call builds a new Calendar at local midnight in the default time zone, so callers can
     * shift it freely.
     */
    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
