/*
 * Drives the manual scheduling calendar opened from the workbench that Chain.open builds; its
 * columns are date and shift cells, and each cell's text is a material plus a quantity. Tests type
 * into, click, double-click, delete and refresh cells. They then check the echoed client updates,
 * the order row in mps_manual_schedule that sums a date's quantities, and the entries of the
 * temporary plan document. In those entries rowstatus A marks a new plan, B a changed one and C a
 * removed saved one. Refusals come back as tips and leave the cell and the entries unchanged.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.mmc.mps.formplugin.Scenario;

/** The calendar form of a line (calendar and detail plug-ins) and its edit dialog. */
class ManualScheduleCalendarTest {

    /**
     * Order row 0 is selected before switching to the calendar; without that selection typing gets
     * the rule-not-found tip, as typingIsRejectedWithATip shows.
     */
    private static Scenario calendar() {
        Scenario s = Chain.open();
        s.text("select entryentity 0", "view mps_manual_schedule_cal");
        return s;
    }

    @Test
    void buildsShiftColumnsUnderLoadRateAndRemainingCapacity() {
        String out = String.join("\n", Chain.open().runner.output());
        // 40 pieces at 10 an hour in an 8 hour day shift; the night shift runs 20:00-04:00
        assertTrue(out.contains("client entryentity columns 日期[产能负荷率[剩余产能（小时）[plandate:班次]]], "
                + "24/5/9[50.00%[4.00[24/5/9_301_show:白班]], 0%[8.00[24/5/9_302_show:夜班]]], "
                + "24/5/10[1.88%[7.85[24/5/10_301_show:白班]]], 24/5/11[0%[0[24/5/11:]]]"), out);
    }

    @Test
    void fillsCellsFromThePlansAndLocksLockedOnes() {
        Scenario s = calendar();
        IDataModel m = s.runner.view().getModel();
        assertEquals(2, m.getEntryRowCount("entryentity"));
        // The plan on 24/5/10 is locked, so its cell on row 0 is disabled.
        assertEquals("M001 40", m.getValue("24/5/9_301_show", 0));
        assertEquals("M002 3", m.getValue("24/5/10_301_show", 0));
        assertTrue(String.join("\n", s.runner.output()).contains("disable: 24/5/10_301_show#0"));
    }

    @Test
    void cellClickShowsThePlainQuantityAndRestoresThePreviousCell() {
        Scenario s = calendar();
        // Clicking a cell swaps its text for the bare quantity; clicking another cell restores the
        // earlier one to material plus quantity.
        assertEquals("entryentity#0.24/5/9_301_show = 40", s.text("cell entryentity 0 24/5/9_301_show"));
        assertEquals("entryentity#0.24/5/9_301_show = M001 40", s.text("cell entryentity 1 24/5/9_302_show"));
    }

    @Test
    void typingCreatesUpdatesAndDeletesPlansAndTheOrderFollows() {
        Scenario s = calendar();
        // Typing 20 into row 0's night shift takes 20/10 = 2 of 8 hours, giving 25.00%, and the
        // order's 24/5/9 total becomes 40 + 20 = 60.
        String out = s.text("set 24/5/9_302_show#0 \"20\"");
        assertTrue(out.contains("24/5/9_302_loadrate.header = 25.00%") && out.contains("mps_manual_schedule.entryentity#0.24/5/9 = 60")
                && out.contains("mps_manual_schedule.entryentity#0.schduleqty = 60"), out);
        Map<String, Object> added = Chain.temp(s).get(2);
        assertEquals("A", added.get("rowstatus"));
        assertEquals("C", added.get("datasource"));
        assertEquals(1L, ((Number) added.get("scheduleseq")).longValue());
        // The night shift runs 20:00-04:00, so a plan on the 9th ends at 04:00 on the 10th.
        assertEquals("2024-05-10 04:00:00", host.Values.show(added.get("endtime")));
        // The cell is clicked first so it holds the plain quantity; 45 replaces 40, giving 45 + 20
        // = 65 for the date.
        out = s.text("cell entryentity 0 24/5/9_301_show", "set 24/5/9_301_show#0 \"45\"");
        assertTrue(out.contains("24/5/9_301_show = M001 45") && out.contains("mps_manual_schedule.entryentity#0.24/5/9 = 65"), out);
        assertEquals("B", Chain.temp(s).get(0).get("rowstatus"));
        // Clearing the unsaved plan removes its entry outright, back to two, while clearing the
        // saved one only marks it C.
        out = s.text("set 24/5/9_302_show#0 \"\"");
        assertTrue(out.contains("mps_manual_schedule.entryentity#0.24/5/9 = 45"), out);
        assertEquals(2, Chain.temp(s).size());
        s.text("set 24/5/9_301_show#0 \"\"");
        assertEquals("C", Chain.temp(s).get(0).get("rowstatus"));
    }

    @Test
    void typingIsRejectedWithATip() {
        Scenario s = Chain.open();
        s.text("view mps_manual_schedule_cal");
        assertTrue(s.text("set 24/5/9_302_show#0 \"20\"").contains("tip: 根据产线和物料未找到对应的生产线排产规则定义。"));
        s.text("view mps_manual_schedule", "select entryentity 0", "view mps_manual_schedule_cal");
        // Non-positive input is refused. 200 exceeds the order quantity of 150, so the cell keeps
        // M001 40 and no entry is added.
        assertTrue(s.text("set 24/5/9_302_show#0 \"-3\"").contains("tip: 请输入大于0的数字。"));
        String out = s.text("set 24/5/9_301_show#0 \"200\"");
        assertTrue(out.contains("tip: 排产数量超出订单数量：订单数量150，排产数量200。"), out);
        assertEquals("M001 40", s.runner.view().getModel().getValue("24/5/9_301_show", 0));
        assertEquals(2, Chain.temp(s).size());
    }

    @Test
    void typingOnAPageNotOpenedByLineBuildsNoPlan() {
        Scenario s = Chain.open();
        // Opened from the line page with openType date, typing raises no exception but builds no
        // plan, and the cell stays empty.
        s.text("select entryentity 0",
                "open mps_manual_schedule_cal in=mps_manual_schedu_line openType=\"date\" productLineIdStr=\"201\" paramIdStr=\"500\"");
        String out = s.text("set 24/5/9_302_show#0 \"20\"");
        assertFalse(out.contains("exception"), out);
        assertEquals("", s.runner.view().getModel().getValue("24/5/9_302_show", 0));
        assertEquals(2, Chain.temp(s).size());
    }

    @Test
    void onlyOnePlanPerOrderLineDateAndShiftWhenTheParameterSaysSo() {
        Scenario s = calendar();
        // Adds the bill parameter that allows only one plan per dimension, line, date and shift.
        s.runner.store().rows("bos_billparameter").add(Map.of("entity", "mps_schedulplan_s", "key", "adjustonlyoneplan", "value", true));
        s.text("set 24/5/9_302_show#0 \"5\"");
        // A second plan of 5 in the same date and shift column, on row 1, is refused with the
        // duplicate tip.
        assertTrue(s.text("set 24/5/9_302_show#1 \"5\"").contains("tip: 已存在同一维度、同一产线、同一日期、同一班次的计划数据。"));
        // another order's plan on that date and this order's plan on another date make no duplicate
        String out = s.text("set 24/5/10_301_show#1 \"5\"");
        assertFalse(out.contains("tip"), out);
        // The two saved entries plus the two accepted new plans give 4.
        assertEquals(4, Chain.temp(s).size());
    }

    @Test
    void newPlanFollowsTheSavedSequenceAndConvertsToTheBaseUnit() {
        Scenario s = Chain.open();
        s.text("select entryentity 1", "view mps_manual_schedule_cal", "set 24/5/10_301_show#1 \"2\"");
        Map<String, Object> added = Chain.temp(s).get(2);
        // row 1 + 1 after the saved plan of sequence 1
        assertEquals(3L, ((Number) added.get("scheduleseq")).longValue());
        // 2 in the order unit becomes 20 in the base unit, a factor of 10 in this data.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) added.get("schedulebaseqty")));
    }

    @Test
    void doubleClickEditsThePlanInTheDialog() {
        Scenario s = calendar();
        // Locked plans and empty cells cannot be opened in the dialog.
        assertTrue(s.text("dblcell entryentity 0 24/5/10_301_show").contains("tip: 该计划不是未锁定状态，不可编辑。"));
        assertTrue(s.text("dblcell entryentity 1 24/5/9_301_show").contains("tip: 该单元格暂未录入计划。"));
        s.text("set 24/5/9_302_show#0 \"20\"", "cell entryentity 0 24/5/9_302_show");
        String out = s.text("dblcell entryentity 0 24/5/9_302_show");
        // a plan not saved yet (plan id 0) is found too
        assertTrue(out.contains("opened mps_manual_schedule_set (Modal)") && out.contains("scheduleqty = 20")
                && out.contains("starttime = 72000") && out.contains("endtime = 14400") && out.contains("unit = PCS(#401)"), out);
        // An over-large quantity gives the tip and keeps the dialog open.
        out = s.text("set scheduleqty 200", "click btnok");
        assertTrue(out.contains("tip: 排产数量超出订单数量") && !out.contains("closed"), out);
        // endtime 18000 is 05:00, so the plan now ends at 05:00 on the 10th, and the date total
        // becomes 40 + 30 = 70.
        out = s.text("set scheduleqty 30", "set endtime 18000", "click btnok");
        assertTrue(out.contains("closed mps_manual_schedule_set") && out.contains("24/5/9_302_show = M001 30")
                && out.contains("mps_manual_schedule.entryentity#0.24/5/9 = 70"), out);
        Map<String, Object> entry = Chain.temp(s).get(2);
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) entry.get("scheduleqty")));
        assertEquals("2024-05-10 05:00:00", host.Values.show(entry.get("endtime")));
    }

    @Test
    void deletePlanTakesTheSelectedCell() {
        Scenario s = calendar();
        // deleteplan needs a selected cell, and that cell must hold a plan.
        assertTrue(s.text("op deleteplan").contains("tip: 请选中单元格。"));
        assertTrue(s.text("cell entryentity 1 24/5/9_301_show", "op deleteplan").contains("tip: 请选中有计划的单元格。"));
        String out = s.text("cell entryentity 0 24/5/9_301_show", "op deleteplan");
        // Deleting the saved plan empties the cell, zeroes the date total and marks its entry C.
        assertTrue(out.contains("entryentity#0.24/5/9_301_show = \n") && out.contains("mps_manual_schedule.entryentity#0.24/5/9 = 0"), out);
        assertEquals("C", Chain.temp(s).get(0).get("rowstatus"));
    }

    @Test
    void refreshRebuildsTheRowsFromTheTemporaryPlans() {
        Scenario s = calendar();
        // Changing the stored entry directly shows that refresh rebuilds the cells from the
        // temporary plans.
        Chain.temp(s).get(0).put("scheduleqty", new BigDecimal("12"));
        assertTrue(s.text("op dorefresh").contains("entryentity#0.24/5/9_301_show = M001 12"));
    }

    @Test
    void dialogWithoutAPlanReturnsItsValues() {
        Scenario s = new Scenario("prolineschedule/manual.json");
        // Opened on its own without a plan, the dialog's OK returns the typed values in a map
        // under scheduleQty and remark.
        s.text("open mps_manual_schedule_set", "set scheduleqty 5", "set remark \"加急\"");
        host.View dialog = s.runner.view();
        assertTrue(s.text("click btnok").contains("closed mps_manual_schedule_set"));
        Map<?, ?> back = (Map<?, ?>) dialog.getReturnData();
        assertEquals(0, BigDecimal.valueOf(5).compareTo((BigDecimal) back.get("scheduleQty")));
        assertEquals("加急", back.get("remark"));
    }
}
