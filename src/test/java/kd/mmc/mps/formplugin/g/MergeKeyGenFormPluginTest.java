package kd.mmc.mps.formplugin.g;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class MergeKeyGenFormPluginTest {

    @Test
    void okRecomputesEveryRecordsMergeKey() {
        Runner r = new Runner();
        String out = Chain.run(r, "data src/test/resources/g/manual.json", "open mps_mergekeygen", "set fixobject \"mps_unscheduledorders\"",
                "set mergefield \"materiel,sourceunit\"", "click btnok");
        assertTrue(out.contains("closed mps_mergekeygen") && out.contains("saved mps_unscheduledorders #904"), out);
        assertEquals("101_401", r.store().row("mps_unscheduledorders", 901L).get("mergekey"));
        assertEquals("102_402", r.store().row("mps_unscheduledorders", 903L).get("mergekey"));
    }

    @Test
    void fieldsAreTakenAsTyped() {
        Runner r = new Runner();
        String out = Chain.run(r, "data src/test/resources/g/manual.json", "open mps_mergekeygen", "set fixobject \"mps_unscheduledorders\"",
                "set mergefield \"materiel, sourceunit\"", "click btnok");
        assertTrue(out.contains("exception: entity mps_unscheduledorders has no property  sourceunit"), out);
        assertEquals("101_401_1", r.store().row("mps_unscheduledorders", 901L).get("mergekey"));
    }
}
