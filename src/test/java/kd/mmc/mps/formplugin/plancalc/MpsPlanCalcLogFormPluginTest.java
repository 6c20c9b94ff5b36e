/*
 * Opens two calculation logs and checks that the linked capacity log's number is shown, or an
 * empty string when a log has none.
 */
package kd.mmc.mps.formplugin.plancalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Runner;

class MpsPlanCalcLogFormPluginTest {

    @Test
    void logShowsLinkedCapacityLogNumber() {
        Runner r = new Runner();
        r.run("data src/test/resources/plancalc/plancalc.json");
        r.run("open mps_plancaculate_log pk=1401");
        assertEquals("RCCP-0002", r.view().getModel().getValue("rccp_analysislog"));
        r.run("open mps_plancaculate_log pk=1402");
        assertEquals("", r.view().getModel().getValue("rccp_analysislog"));
    }
}
