package kd.mmc.mps.formplugin.g;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.Runner;

class ManualScheduleLineFormPluginTest {

    private static Runner line() {
        Runner r = Chain.open();
        Chain.run(r, "view mps_manual_schedu_line");
        return r;
    }

    @Test
    void treeHoldsTheOrgsAuditedLinesAndShowsTheFirstCalendar() {
        String out = String.join("\n", Chain.open().output());
        assertTrue(out.contains("treeviewap.nodes = 一号线(#201), 二号线(#202)\n"), out);
        assertTrue(out.contains("opened mps_manual_schedule_cal (InContainer in flexdetail) params {openType=line, productLineIdStr=201, paramIdStr=500"), out);
    }

    @Test
    void nodeClickShowsThatLinesCalendarOnce() {
        Runner r = line();
        String out = Chain.run(r, "node treeviewap 202");
        assertTrue(out.contains("productLineIdStr=202") && out.contains("24/5/9[0%[8.00[24/5/9_301_show:白班]]], 24/5/10[], 24/5/11[]"), out);
        assertEquals("", Chain.run(r, "node treeviewap 202"));
    }

    @Test
    void enterInTheSearchStepsThroughTheMatches() {
        Runner r = line();
        assertTrue(Chain.run(r, "search searchap 号线").contains("productLineIdStr=201"));
        String out = Chain.run(r, "search searchap 号线");
        assertTrue(out.contains("productLineIdStr=202") && out.contains("treeviewap.focus = 202"), out);
        assertEquals("tip: 已完成搜索。", Chain.run(r, "search searchap 号线"));
        assertEquals("tip: 已完成搜索，没有找到搜索项。", Chain.run(r, "search searchap 五号"));
    }

    @Test
    void refreshIsPassedToTheCalendar() {
        Runner r = line();
        Chain.temp(r).get(1).put("scheduleqty", new BigDecimal("4"));
        assertTrue(Chain.run(r, "op dorefresh").contains("mps_manual_schedule_cal.entryentity#0.24/5/10_301_show = M002 4"));
    }
}
