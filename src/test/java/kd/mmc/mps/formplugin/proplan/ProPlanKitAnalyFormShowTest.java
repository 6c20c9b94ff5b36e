/*
 * Opens the schedule-plan handler for a given user under org 1001 with one selected plan row, P1
 * with quantity 40. The tests then check how the kitting-analysis settings dialog is filled from a
 * template and how the analysis run stops. The user id picks the data case: user 9 gets template
 * 901, user 7 gets 904 under org 1003, user 8 gets a disabled template, and user 6 has no
 * parameter set.
 */
package kd.mmc.mps.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import host.View;

/** The kitting-analysis settings and run of the schedule-plan handler form. */
class ProPlanKitAnalyFormShowTest {
    private final Runner r = new Runner();

    private void open(long user) {
        r.run("data src/test/resources/proplandrop/data.json");
        r.run("user " + user);
        r.run("org 1001");
        r.run("open mps_productlineschedule");
        r.run("open mps_scheduleplanhandler parent=mps_productlineschedule");
        r.run("addrow entryentity");
        r.run("set billno#0 \"P1\"");
        r.run("set scheduleqty#0 40");
        r.run("select entryentity 0");
    }

    @Test
    void settingsDialogOpensWithTheOrgsTemplateAndKeepsTheChoice() {
        open(9);
        assertEquals("opened mps_proplankitset (Modal) params {org=1001, kittinganalysiscon=901} callback kitAnalySet",
                r.run("op proplankitanalyset").get(0));
        // The dialog's returned values land in the handler's cache under kittinganalysiscon and
        // kitorg.
        r.run("return {\"org\": 1001, \"kittinganalysiscon\": 904}");
        assertEquals("904", r.view().getPageCache().get("kittinganalysiscon"));
        assertEquals("1001", r.view().getPageCache().get("kitorg"));
    }

    @Test
    void settingsDialogTakesTheNewestDefaultOrRefusesADisabledTemplate() {
        open(7);
        assertTrue(r.run("op proplankitanalyset").get(0).contains("params {org=1003, kittinganalysiscon=904}"));
        open(8);
        assertEquals(List.of("error: 齐套分析条件数据有误，请重新设置。"), r.run("op proplankitanalyset"));
    }

    @Test
    void kittingAnalysisStopsAtTheLicenceCheck() {
        open(9);
        View form = r.view();
        // The licence check fails first and leaves the cached template, the enabled deleterow and
        // the empty calculation log unchanged.
        assertEquals(List.of("error: 当前用户未购买“高级计划”特性。"), r.run("op kittinganalysis"));
        assertEquals("901", form.getPageCache().get("kittinganalysiscon"));
        assertTrue(form.isEnable("deleterow"));
        assertTrue(r.store().rows("mrp_caculate_log").isEmpty());
        // A user without a parameter set has no template either.
        open(6);
        // Both errors print, licence first, so a failed licence check does not stop the template
        // check.
        assertEquals(List.of("error: 当前用户未购买“高级计划”特性。", "error: 未设置齐套分析条件模板。"), r.run("op kittinganalysis"));
    }

    @Test
    void kittingAnalysisRefusesTheOrgsDisabledStoredTemplate() {
        // User 8's org 1002 stores template 902, which is disabled.
        open(8);
        assertEquals(List.of("error: 当前用户未购买“高级计划”特性。", "error: 齐套分析条件数据有误，请重新设置。"), r.run("op kittinganalysis"));
    }
}
