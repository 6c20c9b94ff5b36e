/*
 * Exercises the capability forms: the assessment launcher mps_cap_assess_execute, the capability
 * assessment bill, the capacity bill mps_produph and work-centre capability mps_wc_capability.
 * Login user and org are set with runner commands before opening, because the launcher's default
 * plan org depends on them. The launcher test runs startcalc and inspects the log tab it opens and
 * the stored log row. It then reopens the launcher to see the previous org and program filled in
 * again.
 */
package kd.mmc.mps.formplugin.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.formplugin.Scenario;

class CapabilityFormsTest {
    private final Scenario s = new Scenario("basedata/data.json");

    @Test
    void defaultOrgIsCurrentOneWhenPermittedAndInPlanView() {
        // Org 8 is permitted and inside the planning view, so it becomes the default plan org.
        assertTrue(s.run("org 8", "open mps_cap_assess_execute").contains("planorg = O2(#8)"));
        // Org 9 is permitted but outside the planning view: the first permitted org is taken.
        assertTrue(s.run("org 9", "open mps_cap_assess_execute").contains("planorg = O1(#7)"));
    }

    @Test
    void startsAssessmentAndOpensFinishedLogThenRemembersChoice() {
        s.run("user 1001", "org 7", "open mps_cap_assess_execute", "set planorg 8", "set capassess 502", "set plandate \"2026-12-20\"");
        // Plan org 8, program 502 and a plan date are set beforehand, so the start goes ahead.
        List<String> out = s.run("op startcalc");
        // The log form opens in a new main tab; its pk is generated, so only the prefix and the
        // page type are matched.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("opened mps_cap_assesscalc_log pk=") && l.contains("(MainNewTabPage)")));
        assertTrue(out.contains("calculatestatus = A") && out.contains("programname = 周评估") && out.contains("number = MPS_CAP_ASSESSCALC_LOG-000001"));
        // The stored log row is picked by its number prefix; it holds status C, while the opened
        // form showed calculatestatus A.
        DynamicObject log = s.runner.store().loadAll("mps_cap_assesscalc_log").stream().filter(l -> l.getString("number").startsWith("MPS")).findFirst().get();
        assertEquals("C", log.getString("status"));
        // Reopening fills in org 8 and program 502 from the previous start.
        out = s.run("open mps_cap_assess_execute");
        assertTrue(out.contains("planorg = O2(#8)") && out.contains("capassess = CA2(#502)"));
    }

    @Test
    void startWithoutProgramDoesNothing() {
        s.run("open mps_cap_assess_execute");
        List<String> out = s.run("op startcalc");
        // No program is chosen, so starting neither opens nor saves anything.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("opened") || l.startsWith("saved")));
    }

    @Test
    void fillsRequirementRowsFromChosenResource() {
        // Returning resource 601 from the picker fills two requirement rows with their data source
        // and source type.
        List<String> out = s.run("open mps_capability_assess", "f7 requireres", "return [601]");
        assertTrue(out.contains("requireentry.rows = 2") && out.contains("requireentry#0.datsource = DC1(#611)")
                && out.contains("requireentry#1.requiresrctype = mps_unscheduledorders(#100)"));
    }

    @Test
    void capacityBillOffersOnlyWorkCentresWithCapacity() {
        assertTrue(s.run("open mps_produph", "f7 workcenter").contains("f7 workcenter -> mpdm_workcentre where [id in [91, 93]]: WC1(#91), WC3(#93)"));
        // With the capability table emptied, the work-centre picker shows a tip and is cancelled.
        s.runner.store().rows("mps_wc_capability").clear();
        List<String> out = s.run("f7 workcenter");
        assertTrue(out.contains("tip: 工作中心未维护工作中心产能，请先维护工作中心产能数据。") && out.contains("f7 workcenter cancelled"));
    }

    @Test
    void workCentreCapabilityPickersAndNewRow() {
        s.run("open mps_wc_capability", "set type \"bos_org\"");
        // The factory picker only lists orgs flagged as factories.
        assertTrue(s.run("f7 factory").contains("f7 factory -> bos_org where [fisfactory = true]: O1(#7), O2(#8)"));
        s.run("set createorg 8");
        // The work-centre picker follows the create org, so org 8 leaves only work centre 93.
        assertTrue(s.run("f7 workcenter").contains("f7 workcenter -> mpdm_workcentre where [createorg in 8]: WC3(#93)"));
        s.run("addrow entryentity");
        List<String> out = s.run("addrow entryentity");
        // The second new row gets keycol 1 and some begin value; only the presence of begin is
        // checked.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("entryentity#1.begin = ")) && out.contains("entryentity#1.keycol = 1"));
    }
}
