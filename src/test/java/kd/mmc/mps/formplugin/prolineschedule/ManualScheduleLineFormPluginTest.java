/*
 * Tests the production-line tree in the manual-schedule line child. The tree loads the
 * organisation's audited lines and opens each line's calendar in flexdetail. The line() helper
 * opens the scenario and switches commands to the line view. After that, node clicks, search steps
 * and refresh are checked against the runner output.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenario;

class ManualScheduleLineFormPluginTest {

    /**
     * Tests that start here send their commands to the line child by default.
     */
    private static Scenario line() {
        Scenario s = Chain.open();
        s.text("view mps_manual_schedu_line");
        return s;
    }

    @Test
    void treeHoldsTheOrgsAuditedLinesAndShowsTheFirstCalendar() {
        String out = String.join("\n", Chain.open().runner.output());
        assertTrue(out.contains("treeviewap.nodes = 一号线(#201), 二号线(#202)\n"), out);
        // The first node's calendar opens right away, with the line id and parameter id passed as
        // page params.
        assertTrue(out.contains("opened mps_manual_schedule_cal (InContainer in flexdetail) params {openType=line, productLineIdStr=201, paramIdStr=500"), out);
    }

    @Test
    void nodeClickShowsThatLinesCalendarOnce() {
        Scenario s = line();
        String out = s.text("node treeviewap 202");
        assertTrue(out.contains("productLineIdStr=202") && out.contains("24/5/9[0%[8.00[24/5/9_301_show:白班]]], 24/5/10[], 24/5/11[]"), out);
        // Clicking the node that is already shown again produces no output.
        assertEquals("", s.text("node treeviewap 202"));
    }

    @Test
    void enterInTheSearchStepsThroughTheMatches() {
        Scenario s = line();
        // Pressing enter again on the same text moves to the next match. After the last match a
        // finished tip appears, and a search with no hits gets its own tip.
        assertTrue(s.text("search searchap 号线").contains("productLineIdStr=201"));
        String out = s.text("search searchap 号线");
        assertTrue(out.contains("productLineIdStr=202") && out.contains("treeviewap.focus = 202"), out);
        assertEquals("tip: 已完成搜索。", s.text("search searchap 号线"));
        assertEquals("tip: 已完成搜索，没有找到搜索项。", s.text("search searchap 五号"));
    }

    @Test
    void refreshIsPassedToTheCalendar() {
        Scenario s = line();
        // Temp row 1's quantity is changed directly, so the refreshed cell showing 4 proves that
        // the data was read again.
        Chain.temp(s).get(1).put("scheduleqty", new BigDecimal("4"));
        assertTrue(s.text("op dorefresh").contains("mps_manual_schedule_cal.entryentity#0.24/5/10_301_show = M002 4"));
    }
}
