// Replacement for the outside master-data module's calendar helper: the production calendar of a
// work centre (mpdm_workcentre.calendar) and working-day arithmetic on it; a calendar
// (mpdm_calendar) names its working week days in "workdays", e.g. "1,2,3,4,5" (Monday = 1).
package kd.bd.mpdm.common.calendar;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalendarHelper {
    public static Long getProductCalendarIdByWorkCenterId(Long workCenterId) {
        DynamicObject workCentre = QueryServiceHelper.queryOne("mpdm_workcentre", "calendar", new QFilter[]{new QFilter("id", "=", workCenterId)});
        return workCentre == null ? null : workCentre.getLong("calendar");
    }

    /** The date dayOffset working days from start (backwards when negative); start itself for 0. */
    public static Date getRecentlyWorkDate(Long workCenterId, String dateType, String searchType, Long calendarId, Date start, int dayOffset) {
        DynamicObject calendar = QueryServiceHelper.queryOne("mpdm_calendar", "workdays", new QFilter[]{new QFilter("id", "=", calendarId)});
        if (calendar == null || start == null) {
            return start;
        }
        List<String> workdays = Arrays.asList(calendar.getString("workdays").split(","));
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = start.toInstant().atZone(zone).toLocalDate();
        int step = dayOffset < 0 ? -1 : 1;
        for (int left = Math.abs(dayOffset), days = 0; left > 0 && days < 3660; days++) {
            day = day.plusDays(step);
            if (workdays.contains(String.valueOf(day.getDayOfWeek().getValue()))) {
                left--;
            }
        }
        return Date.from(start.toInstant().atZone(zone).with(day).toInstant());
    }
}
