/*
 * Opens plan programs from plancalc.json and checks three behaviours. Field visibility and
 * enabling follow the replace settings and a licence check. The capacity-evaluation plan picker
 * stores a shown name and a separate id. Switching capacity analysis off resets its fields to
 * defaults and disables them.
 */
package kd.mmc.mps.formplugin.plancalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.bos.entity.datamodel.IDataModel;

class MpsPlanProgramFormPluginTest {

    /**
     * The pk string is appended directly after "pk=" in the open command.
     */
    private static Runner open(String pk) {
        Runner r = new Runner();
        r.run("data src/test/resources/plancalc/plancalc.json");
        r.run("open mps_planprogram pk=" + pk);
        return r;
    }

    @Test
    void advancedReplaceFieldsStayHiddenWithoutLicence() {
        // isreplace with split "A" asks the licence, which is refused
        Runner r = open("1101");
        for (String f : new String[]{"replacesppriority", "isfirstcalcindepend", "isreplaceoptimum"}) {
            assertFalse(r.view().isVisible(f), f);
            assertFalse(r.view().isEnable(f), f);
        }
        // Changing the split to B echoes the new value, and the advanced field still stays hidden.
        assertTrue(r.run("set replaceratiosplit \"B\"").contains("replaceratiosplit = B"));
        assertFalse(r.view().isVisible("replacesppriority"));
    }

    @Test
    void loadShowsSavedPlanNameAndPickReplacesIt() {
        Runner r = open("1101");
        IDataModel m = r.view().getModel();
        assertEquals("产能评估计划一", m.getValue("rccp_plan"));
        assertTrue(r.run("click rccp_plan").contains("opened bos_listf7 of rccp_evaplan (Modal) callback rccp_plan"));
        // Picking 1202 sets both the shown name and the id; a later null return leaves the id as
        // it was.
        r.run("return [1202]");
        assertEquals("产能评估计划二", m.getValue("rccp_plan"));
        assertEquals(1202L, m.getValue("rccp_planid"));
        r.run("click rccp_plan");
        r.run("return null");
        assertEquals(1202L, m.getValue("rccp_planid"));
        // blanking the name drops the id
        r.run("set rccp_plan \"\"");
        assertEquals(0L, m.getValue("rccp_planid"));
    }

    @Test
    void capacityAnalysisToggleResetsDefaultsAndEnabling() {
        Runner r = open("1101");
        IDataModel m = r.view().getModel();
        assertTrue(r.view().isEnable("rccp_plan"));
        // Turning analysis off disables the whole group in one output line and resets the plan id
        // to 0, the name to empty, the strategy to A and isrccp_alter to true.
        List<String> out = r.run("set isrccp_analysis false");
        assertTrue(out.contains("disable: rccp_plan, rccp_planid, rccp_reqassstrategy, isrccp_alter, isrccp_reqoffsetday, isrccp_adjustdate, rccp_reqpriority"), out.toString());
        assertEquals(0L, m.getValue("rccp_planid"));
        assertEquals("", m.getValue("rccp_plan"));
        assertEquals("A", m.getValue("rccp_reqassstrategy"));
        assertEquals(true, m.getValue("isrccp_alter"));
        r.run("set isrccp_analysis true");
        // Turning it back on enables the group again.
        assertTrue(r.view().isEnable("rccp_reqpriority"));
        // a program saved without the flag opens with the capacity fields off
        assertFalse(open("1103").view().isEnable("rccp_plan"));
    }
}
