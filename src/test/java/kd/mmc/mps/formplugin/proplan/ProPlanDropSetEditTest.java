/*
 * Opens the drop-setting dialog on the proplandrop data with org and entity parameters. The tests
 * check the preset values, the target picker, what btnok returns, and how save replaces an org's
 * stored setting. Each test loads the data itself on its own Runner.
 */
package kd.mmc.mps.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Runner;
import host.Values;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;

/** The drop-setting dialog mps_dropsetting. */
class ProPlanDropSetEditTest {
    private final Runner r = new Runner();

    /**
     * Returns the primary key of the object in a reference field, or null when the field is empty;
     * the cast assumes the field holds a DynamicObject.
     */
    private Object value(String field) {
        Object v = r.view().getModel().getValue(field);
        return v == null ? null : ((DynamicObject) v).getPkValue();
    }

    @Test
    void presetsOrgAndTargetFromTheOpener() {
        r.run("data src/test/resources/proplandrop/data.json");
        r.run("open mps_dropsetting org=1001 entity=\"prop_mftorder\"");
        assertEquals(1001L, value("org"));
        assertEquals("prop_mftorder", value("targetentity"));
        // Org 1002 has stored setting 961 with prop_mftorder, yet opening with only the org leaves
        // the target empty, so only the entity parameter presets it.
        r.run("open mps_dropsetting org=1002");
        assertNull(value("targetentity"));
    }

    @Test
    void targetPickerOffersTheTwoOrderTypesOnly() {
        r.run("data src/test/resources/proplandrop/data.json");
        r.run("open mps_dropsetting");
        assertEquals(List.of("f7 targetentity -> bos_entityobject where [number in [pom_mftorder, prop_mftorder]]: "
                + "pom_mftorder(#pom_mftorder), prop_mftorder(#prop_mftorder)"), r.run("f7 targetentity"));
    }

    @Test
    void okReturnsOrgAndTargetOnlyWhenBothAreSet() {
        r.run("data src/test/resources/proplandrop/data.json");
        r.run("open mps_dropsetting entity=\"prop_mftorder\"");
        // With the org still empty, btnok keeps the dialog open.
        r.run("click btnok");
        assertFalse(r.view().isClosed());
        r.run("set org 1001");
        // The dialog is held before the click so that it can be checked once it has closed.
        View dialog = r.view();
        r.run("click btnok");
        assertTrue(dialog.isClosed());
        assertEquals(Map.of("org", 1001L, "entity", "prop_mftorder"), dialog.getReturnData());
    }

    @Test
    void saveReplacesTheOrgsSetting() {
        r.run("data src/test/resources/proplandrop/data.json");
        r.run("open mps_dropsetting org=1002 entity=\"pom_mftorder\"");
        // Saving for org 1002 ends by deleting its earlier setting 961, which leaves a single row
        // holding the new target.
        List<String> out = r.run("op save");
        assertEquals("deleted mps_dropsetting #961", out.get(out.size() - 1));
        List<Map<String, Object>> rows = r.store().rows("mps_dropsetting");
        assertEquals(1, rows.size());
        assertEquals("pom_mftorder", Values.key(rows.get(0).get("targetentity")));
    }

    @Test
    void aSaveThatFailsKeepsTheOrgsSetting() {
        r.run("data src/test/resources/proplandrop/data.json");
        r.run("open mps_dropsetting org=1002");
        // A save without the required target fails, and setting 961 keeps prop_mftorder.
        assertEquals(List.of("error: 请填写必录项：targetentity"), r.run("op save"));
        assertEquals("prop_mftorder", Values.key(r.store().row("mps_dropsetting", 961L).get("targetentity")));
    }
}
