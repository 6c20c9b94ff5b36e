/*
 * Tests the schedule workspace shell: five child forms open inside its tabs, and the later tabs
 * are enabled step by step. Each tab is set up on its first visit only. The tests also cover the
 * plan tab that waits for the showManualSchedule cache flag, the save-or-discard prompt when
 * leaving a tab with unsaved edits, and the confirmed exit that closes the child forms.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.has;
import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.hasNo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;

class ScheduleSpaceFormPluginTest {

    @Test
    void openShowsFiveTabFormsAndLocksLaterTabs() {
        // A bare runner is used here because the tabs must start locked, before any setup step
        // enables them.
        Runner r = new Runner();
        r.run("data src/test/resources/prolineschedule/space.json");
        List<String> out = r.run("open mps_productlineschedule");
        for (String form : new String[]{"mps_proplanparamset", "mps_pdctlineschedulerule", "mps_productandcal", "mps_pendingprdctnordershd", "mps_scheduleplanhandler"}) {
            has(out, "opened " + form + " (InContainer");
        }
        // Tabs 2 to 5 and the adjust tab stay disabled until showtab and showadjust enable them.
        has(out, "disable: tabpageap2, tabpageap3, tabpageap4, tabpageap5, adjusttab");
        has(r.run("op showtab"), "enable: tabpageap2, tabpageap3, tabpageap4, tabpageap5");
        has(r.run("op showadjust"), "enable: adjusttab");
    }

    @Test
    void firstVisitInitialisesTabOnce() {
        SpaceRun s = new SpaceRun();
        // Each tab loads its grid on the first visit, and coming back to it later does not load it
        // again.
        has(s.run("tab tabap tabpageap3"), "mps_productandcal.entryentity.rows = 6");
        has(s.run("tab tabap tabpageap2"), "mps_pdctlineschedulerule.entryentity.rows = 3");
        s.run("tab tabap tabpageap4");
        hasNo(s.run("tab tabap tabpageap3"), "mps_productandcal.entryentity");
    }

    @Test
    void planTabShowsPlansAfterManualScheduleSaved() {
        SpaceRun s = new SpaceRun();
        // The plan tab loads plans only once the showManualSchedule flag is set in the page cache.
        s.run("cache showManualSchedule 1");
        has(s.run("tab tabap tabpageap5"), "mps_scheduleplanhandler.entryentity.rows = 2");
        s.run("tab tabap tabpageap4");
        hasNo(s.run("tab tabap tabpageap5"), "mps_scheduleplanhandler.entryentity");
    }

    @Test
    void leavingTabWithUnsavedEditsAsksToSaveOrDiscard() {
        SpaceRun s = new SpaceRun();
        s.run("tab tabap tabpageap2", "view mps_pdctlineschedulerule", "set beat#2 4", "view mps_productlineschedule");
        // Leaving a tab with unsaved edits keeps tab 2 active and asks whether to save.
        List<String> out = s.run("tab tabap tabpageap3");
        has(out, "tabap.active = tabpageap2");
        has(out, "confirm [YesNo]: 当前页签存在未保存的修改，是否保存？");
        // Answering no throws the edit away, so beat goes back to 1, and moves on to tab 3.
        out = s.run("answer no");
        has(out, "mps_pdctlineschedulerule.entryentity#2.beat = 1");
        has(out, "tabap.active = tabpageap3");
        s.run("tab tabap tabpageap2", "view mps_pdctlineschedulerule", "set beat#2 4", "view mps_productlineschedule", "tab tabap tabpageap4");
        // Answering yes saves the rule copies, and the current tab stays tabpageap2.
        out = s.run("answer yes");
        has(out, "saved mps_prolineruleset");
        hasNo(out, "tabap.active");
        assertEquals("tabpageap2", s.r.view().getPageCache().get("currTab"));
    }

    @Test
    void exitAsksThenClosesChildForms() {
        SpaceRun s = new SpaceRun();
        // Exit asks first. Answering no does nothing, and answering yes closes the child forms and
        // then the workspace.
        has(s.run("close"), "confirm [YesNo]: 是否确认退出？");
        assertTrue(s.run("answer no").isEmpty());
        s.run("close");
        List<String> out = s.run("answer yes");
        has(out, "closed mps_pendingprdctnordershd");
        has(out, "closed mps_scheduleplanhandler");
        has(out, "closed mps_productlineschedule");
    }
}
