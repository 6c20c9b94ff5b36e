// Replacement for the master-data module's date utilities: day start and calendar arithmetic.
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /** The same day at 00:00:00.000. */
    public static Date getShortDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The date moved by amount units of the calendar field (Calendar.SECOND, DATE, ...). */
    public static Date addInteger(Date date, int calendarField, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, amount);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        return addInteger(date, Calendar.DATE, days);
    }
}
