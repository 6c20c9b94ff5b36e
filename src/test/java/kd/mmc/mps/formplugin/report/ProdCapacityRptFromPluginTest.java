/*
 * Opens the production capacity report through a Scenario built from basedata/data.json and checks
 * the default assessment log, the deletion of saved grid layouts before each query, and the
 * work-centre picker filter.
 */
package kd.mmc.mps.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenario;

class ProdCapacityRptFromPluginTest {
    private final Scenario s = new Scenario("basedata/data.json");

    @Test
    void defaultsToLatestFinishedAssessmentLog() {
        List<String> out = s.run("open mps_prodcapacityrpt");
        // L3 is newer but not finished.
        assertTrue(out.contains("f_capasslog = L2(#902)"));
    }

    @Test
    void resetsSavedGridLayoutBeforeEveryQuery() {
        List<String> out = s.run("user 1001", "open mps_prodcapacityrpt");
        assertTrue(out.contains("deleted bos_usersetting #801"));
        // Stores a second saved layout for the same user and grid key, so the refresh must delete
        // that one too.
        s.runner.store().load("{\"bos_usersetting\":[{\"id\":802,\"user\":1001,\"key\":\"mps_prodcapacityrpt_reportlistap_gridConfig\"}]}");
        assertTrue(s.run("op refresh").contains("deleted bos_usersetting #802"));
    }

    @Test
    void offersOnlyWorkCentresWithCapacityData() {
        assertTrue(s.run("open mps_prodcapacityrpt", "f7 f_workcenter").contains("f7 f_workcenter -> mpdm_workcentre where [id in [91, 93]]: WC1(#91), WC3(#93)"));
        // With no capacity rows left, the picker filter becomes the never-true 1 != 1 and lists
        // nothing.
        s.runner.store().rows("mps_wc_capability").clear();
        assertTrue(s.run("f7 f_workcenter").contains("f7 f_workcenter -> mpdm_workcentre where [1 != 1]: (no rows)"));
    }
}
