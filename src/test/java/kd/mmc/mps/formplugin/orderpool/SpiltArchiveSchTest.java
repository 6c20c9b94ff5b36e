/*
 * Checks the run-plan schedule dialog mps_spiltarchivesch loaded from scene.json: record 6001
 * holds a weekly plan, record 6002 a cron plan, and an empty parameter string opens the dialog
 * without a record. Tests set fields and expect either reset values or must-input and error lines
 * in the output. They then press OK or Cancel and read the map handed back through the view's
 * return data, whose op key is 0 on OK and 2 on Cancel.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Runner;
import host.View;
import kd.bos.entity.datamodel.IDataModel;

/** The run-plan schedule dialog. */
class SpiltArchiveSchTest {

    /**
     * params is appended verbatim to the open command, so a record id is passed with its own
     * leading space, as in " id=6001".
     */
    private static Runner open(String params) {
        Runner r = new Runner();
        r.run("data src/test/resources/orderpool/scene.json");
        r.run("open mps_spiltarchivesch" + params);
        return r;
    }

    @Test
    void loadsWeeklyAndCronPlans() {
        IDataModel m = open(" id=6001").view().getModel();
        assertEquals(true, m.getValue("day1"));
        assertEquals(true, m.getValue("day3"));
        assertEquals(false, m.getValue("day2"));
        assertEquals(28800, m.getValue("predtime"));
        m = open(" id=6002").view().getModel();
        assertEquals("0 0 8 * * ?", m.getValue("cronplan"));
    }

    @Test
    void fieldRules() {
        Runner r = open(" id=6001");
        IDataModel m = r.view().getModel();
        // A past date is refused and the field stays empty, while a future date is kept.
        r.run("set losedate \"2020-01-01\"");
        assertNull(m.getValue("losedate"));
        r.run("set losedate \"2099-01-01\"");
        assertEquals("2099-01-01", host.Values.show(m.getValue("losedate")));
        // Repeat type 1, which the OK error names as monthly, clears the weekday flags; type 2
        // makes cronplan required.
        r.run("set repeattype \"1\"");
        assertEquals(false, m.getValue("day1"));
        assertTrue(r.run("set repeattype \"2\"").contains("must-input: cronplan"));
        // Switching repeat off and on again makes repeattype required once more.
        r.run("set repeat false");
        assertTrue(r.run("set repeat true").contains("must-input: repeattype"));
    }

    @Test
    void okChecksDaysAndReturnsSchedule() {
        Runner r = open(" id=6001");
        View v = r.view();
        r.run("set repeattype \"1\"");
        assertEquals(List.of("error: 时间重复类型为月时，请选择月内的计划执行时间。"), r.run("click btnok"));
        // Days are ticked as 15 then 1, yet daysofmon comes back as the ascending strings "1" and
        // "15". daysofweek is empty because type 1 cleared the weekday flags.
        r.run("set m15 true");
        r.run("set m1 true");
        r.run("click btnok");
        Map<?, ?> back = (Map<?, ?>) v.getReturnData();
        assertEquals(List.of("1", "15"), back.get("daysofmon"));
        assertEquals(List.of(), back.get("daysofweek"));
        assertEquals(0, back.get("op"));
        assertEquals("2", back.get("runningtype"));
        assertTrue(v.isClosed());
        // With no record loaded, setting repeat alone is not enough: OK refuses an empty repeat
        // type.
        r = open("");
        r.run("set repeat true");
        assertEquals(List.of("error: 重复运算选择时，时间重复类型不能为空。"), r.run("click btnok"));
    }

    @Test
    void cronMustParseAndRunAtMostEveryMinute() {
        Runner r = open(" id=6002");
        // A seconds field of * fires every second and is refused as finer than a minute.
        // Unparsable text gets a different error, and OK repeats that error while the bad
        // expression is still set.
        assertTrue(r.run("set cronplan \"* * * * * ?\"").contains("error: cron表达式的周期设置有误，只支持分钟级别的周期。"));
        assertTrue(r.run("set cronplan \"not a cron\"").contains("error: cron表达式设置错误，请修改。"));
        assertEquals(List.of("error: cron表达式设置错误，请修改。"), r.run("click btnok"));
        // Every five minutes at second 0 is accepted and returned unchanged under cronplan.
        r.run("set cronplan \"0 0/5 * * * ?\"");
        View v = r.view();
        r.run("click btnok");
        assertEquals("0 0/5 * * * ?", ((Map<?, ?>) v.getReturnData()).get("cronplan"));
    }

    @Test
    void cancelReturnsOpTwo() {
        Runner r = open(" id=6001");
        View v = r.view();
        r.run("click btncancel");
        // Cancel hands back a map holding only the op key.
        assertEquals(Map.of("op", 2), v.getReturnData());
    }
}
