/*
 * Tests the merge-key generator form, which rebuilds the mergekey of every record of a chosen
 * entity from a comma-separated list of fields. Each test loads manual.json, opens
 * mps_mergekeygen, sets the entity and the field list, then presses OK. The stored keys are then
 * checked.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenario;

class MergeKeyGenFormPluginTest {

    @Test
    void okRecomputesEveryRecordsMergeKey() {
        Scenario s = new Scenario("prolineschedule/manual.json");
        // The key joins the chosen field values with underscores, so record 901 goes from
        // 101_401_1 to 101_401.
        String out = s.text("data src/test/resources/prolineschedule/manual.json", "open mps_mergekeygen", "set fixobject \"mps_unscheduledorders\"",
                "set mergefield \"materiel,sourceunit\"", "click btnok");
        assertTrue(out.contains("closed mps_mergekeygen") && out.contains("saved mps_unscheduledorders #904"), out);
        assertEquals("101_401", s.runner.store().row("mps_unscheduledorders", 901L).get("mergekey"));
        assertEquals("102_402", s.runner.store().row("mps_unscheduledorders", 903L).get("mergekey"));
    }

    @Test
    void fieldsAreTakenAsTyped() {
        Scenario s = new Scenario("prolineschedule/manual.json");
        // The field list is split only on commas and is not trimmed, so the space makes the
        // property name " sourceunit".
        String out = s.text("data src/test/resources/prolineschedule/manual.json", "open mps_mergekeygen", "set fixobject \"mps_unscheduledorders\"",
                "set mergefield \"materiel, sourceunit\"", "click btnok");
        assertTrue(out.contains("exception: entity mps_unscheduledorders has no property  sourceunit"), out);
        // When the lookup fails no key is rewritten, and 901 keeps its earlier value.
        assertEquals("101_401_1", s.runner.store().row("mps_unscheduledorders", 901L).get("mergekey"));
    }
}
