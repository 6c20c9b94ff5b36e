// Replacement for the master-data module's remote service ICalendarService: a production line's
// work calendar from the store: the mpdm_workcentre row's "calendar" names an mpdm_calendar row whose
// "entryentity" rows give each "date" its "datetype" ("1"/"2" working days, others rest days).
package kd.bd.mpdm.mservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import host.Values;

public class CalendarServiceImpl {

    /** {issuccessful, msg, data: [{workdateentry: {"yyyy-MM-dd": datetype}}]} for the days from..to of an audited calendar. */
    public JSONObject getCalendarData(long lineId, String status, String type, Object ctx, Date from, Date to) {
        JSONObject result = new JSONObject();
        Map<String, Object> calendar = calendarOf(lineId, status);
        result.put("issuccessful", calendar != null);
        if (calendar == null) {
            result.put("msg", "生产线" + lineId + "没有可用的工作日历。");
            return result;
        }
        JSONObject days = new JSONObject();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        for (Object o : (List<?>) calendar.getOrDefault("entryentity", List.of())) {
            Date date = Values.toDate(((Map<?, ?>) o).get("date"));
            if (!date.before(Values.toDate(fmt.format(from))) && !date.after(to)) {
                days.put(fmt.format(date), String.valueOf(((Map<?, ?>) o).get("datetype")));
            }
        }
        JSONObject data = new JSONObject();
        data.put("workdateentry", days);
        JSONArray list = new JSONArray();
        list.add(data);
        result.put("data", list);
        return result;
    }

    /** The day type of one date in the line's calendar, or null when the calendar does not have it. */
    public String getWorkDateType(long lineId, String status, String type, Object ctx, Date date) {
        JSONObject data = getCalendarData(lineId, status, type, ctx, date, date);
        return data.getBooleanValue("issuccessful")
                ? data.getJSONArray("data").getJSONObject(0).getJSONObject("workdateentry").getString(new SimpleDateFormat("yyyy-MM-dd").format(date)) : null;
    }

    private static Map<String, Object> calendarOf(long lineId, String status) {
        Map<String, Object> line = Store.get().row("mpdm_workcentre", lineId);
        Map<String, Object> calendar = line == null ? null : Store.get().row("mpdm_calendar", Values.key(line.get("calendar")));
        return calendar == null || calendar.get("status") != null && !status.equals(calendar.get("status")) ? null : calendar;
    }
}
