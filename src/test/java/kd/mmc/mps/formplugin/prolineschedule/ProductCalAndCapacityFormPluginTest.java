/*
 * Tests the production calendar and capacity tab of the schedule workspace. It checks the layout
 * into one row per line and day with shift sub-rows, and the hour totals recomputed after edits.
 * It also checks the save checks, save and refresh against the mps_prodctcalandcapacity records,
 * the pickers limited to the production org, and the cleanup when the workspace closes. Most tests
 * start from calendar(), which selects row 0 of the calendar view.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.has;
import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.hasNo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Runner;

class ProductCalAndCapacityFormPluginTest {

    /** The calendar tab: rows 0-2 L1 on 06-03..06-05 (06-04 a rest day), rows 3-5 L2; current row 0. */
    private static SpaceRun calendar() {
        SpaceRun s = new SpaceRun();
        s.run("tab tabap tabpageap3", "view mps_productandcal", "row entryentity 0");
        return s;
    }

    @Test
    void tofreshLaysOutLinesDaysAndShifts() {
        SpaceRun s = new SpaceRun();
        // Opening the tab lays out six rows, three days for each of two lines. Row 0's slot hours
        // add up to 9.
        List<String> out = s.run("tab tabap tabpageap3");
        has(out, "mps_productandcal.entryentity.rows = 6");
        has(out, "mps_productandcal.entryentity#0.workhour = 9");
        has(out, "mps_productandcal.entryentity#0.subentryentity#1.shitfwork = S2(#302)");
        // Row 1 is the rest day, so no isworkday value is printed for it.
        hasNo(out, "mps_productandcal.entryentity#1.isworkday");
        has(out, "mps_productandcal.entryentity#5.prolinenum = L2(#202)");
        // A fresh runner skips the workspace setup, so tofresh refuses to run until the compute
        // parameters are saved.
        Runner r = new Runner();
        r.run("data src/test/resources/prolineschedule/space.json");
        r.run("open mps_productlineschedule");
        r.run("view mps_productandcal");
        has(r.run("op tofresh"), "tip: 请先保存运算参数调整。");
    }

    @Test
    void editsRecomputeSlotAndDayHours() {
        SpaceRun s = calendar();
        // Moving a slot's start time changes that slot's hours and the day total, and flags the
        // row as modified.
        List<String> out = s.run("set workstarttime#1 50400");
        has(out, "entryentity#0.subentryentity#1.timenum = 4");
        has(out, "entryentity#0.workhour = 8");
        has(out, "entryentity#0.ismodif = true");
        // An end time earlier than the start marks the slot as crossing midnight, and its hours
        // are counted into the next day.
        out = s.run("set workendtime#1 21600");
        has(out, "entryentity#0.subentryentity#1.iscross = true");
        has(out, "entryentity#0.subentryentity#1.timenum = 16");
        // Turning a day into a rest day clears its shift sub-rows.
        has(s.run("set isworkday#3 false"), "entryentity#3.subentryentity.rows = 0");
        // Choosing another class system rebuilds the slots from that system.
        out = s.run("set classsystem#2 402");
        has(out, "entryentity#2.subentryentity.rows = 1");
        has(out, "entryentity#2.workhour = 8");
    }

    @Test
    void tosaveRefusesOverlapsThenSavesEveryRow() {
        SpaceRun s = calendar();
        s.run("set workstarttime#1 36000");
        // Overlapping slots block the save. The message names the calendar row and the slot rows
        // by 1-based position.
        has(s.run("op tosave"), "error: 第1行日历详情的班次能力第[1, 2]行分录存在时间段重叠；");
        s.run("set workstarttime#1 46800");
        List<String> out = s.run("op tosave");
        has(out, "success: 保存成功。");
        has(out, "saved mps_prodctcalandcapacity");
        assertEquals(6, s.r.store().rows("mps_prodctcalandcapacity").size());
        // The bill number joins the line id and the date with an underscore.
        assertEquals("201_2024-06-03", s.r.store().rows("mps_prodctcalandcapacity").get(0).get("billno"));
        has(out, "entryentity#0.dataid = " + s.r.store().rows("mps_prodctcalandcapacity").get(0).get("id"));
        // Org 9 lacks the permission for tosave, so the save is refused.
        s.run("org 9");
        has(s.run("op tosave"), "error: 当前用户没有“tosave”的操作权限。");
    }

    @Test
    void savingAnEditedDayReplacesItsRecord() {
        SpaceRun s = calendar();
        // After the first save, editing row 5 makes the next save replace that day's record, and
        // the total stays at six.
        s.run("op tosave", "set isworkday#5 false");
        has(s.run("op tosave"), "deleted mps_prodctcalandcapacity");
        List<Map<String, Object>> days = s.r.store().rows("mps_prodctcalandcapacity");
        assertEquals(6, days.size());
        assertEquals(false, days.stream().filter(d -> "202_2024-06-05".equals(d.get("billno"))).findFirst().get().get("isworkday"));
    }

    @Test
    void tofreshAsksThenReloadsSavedDays() {
        SpaceRun s = calendar();
        // The class-system change is saved first, so the refresh brings back the saved state, not
        // the original data.
        s.run("set classsystem#2 402", "op tosave", "set isworkday#2 false");
        has(s.run("op tofresh"), "confirm [OKCancel]: 存在修改没有保存，刷新会丢失这次修改内容，是否继续？");
        List<String> out = s.run("answer ok");
        has(out, "entryentity#2.isworkday = true");
        has(out, "entryentity#2.subentryentity#0.workstarttime = 79200");
    }

    @Test
    void classSystemAndMaterialPickersOfferTheProduceOrgsOnly() {
        SpaceRun s = calendar();
        // Records created under org 2 are added here, and the pickers must leave them out.
        s.r.store().rows("mpdm_classsystem").add(Map.of("id", 403L, "number", "CS3", "createorg", Map.of("id", 2L)));
        s.r.store().rows("bd_material").add(Map.of("id", 103L, "number", "M3", "createorg", Map.of("id", 2L)));
        has(s.run("f7 classsystem#0"), "[id in [401, 402]]: CS1(#401), CS2(#402)");
        has(s.run("f7 material#0"), "[id in [101, 102]]: M1(#101), M2(#102)");
    }

    @Test
    void closingWorkspaceDeletesCalendar() {
        SpaceRun s = calendar();
        // Answering yes to the close prompt deletes every calendar record of the workspace.
        s.run("op tosave", "op closepage");
        has(s.run("answer yes"), "deleted mps_prodctcalandcapacity");
        assertEquals(0, s.r.store().rows("mps_prodctcalandcapacity").size());
    }
}
