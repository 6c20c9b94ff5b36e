/*
 * Drives the production-line rule definition form mps_prolineruledef through a Scenario loaded
 * from basedata/data.json, sending text commands and checking the echoed output lines. Every test
 * opens the form first and then edits entry rows, the product helper setting a row's type before
 * its product. The tests cover picker filters, copying changeover and mutex rule lines, resetting
 * a row's unit when its type changes, and rebuilding the priority rows on tab tabpageap1. The last
 * test checks that clearing the rule data waits for a yes answer.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenario;

class ProLineRulesDefEditPluginTest {
    /**
     * JUnit makes a new test instance per method by default, so each test gets its own Scenario
     * and store state does not carry over.
     */
    private final Scenario s = new Scenario("basedata/data.json");

    /**
     * Adds a row to m_entryentity at entry index row; the type is sent quoted as a string, while
     * the product id is sent bare.
     */
    private void line(int row, String type, long product) {
        s.run("addrow m_entryentity", "set protype#" + row + " \"" + type + "\"", "set pronum#" + row + " " + product);
    }

    @Test
    void pickersLimitUnitsAndDemandLevels() {
        s.run("open mps_prolineruledef");
        line(0, "bd_material", 21);
        // With material 21 on row 0, the unit picker is limited to units 31 and 32 from the data
        // file.
        assertTrue(s.run("f7 baseunit#0").contains("f7 baseunit -> bd_measureunits where [id in [31, 32]]: PCS(#31), BOX(#32)"));
        assertTrue(s.run("f7 demandlevel").contains("f7 demandlevel -> mps_demandlevel where [demandbill.id = 100]: DL1(#111)"));
    }

    @Test
    void copiesChangeoverAndMutexRuleLines() {
        s.run("open mps_prolineruledef");
        // Choosing changeover rule 201 copies its maximum time and its two lines into
        // entryentity1.
        List<String> out = s.run("set prochangerules 201");
        assertTrue(out.contains("changemaxtime = 30") && out.contains("entryentity1.rows = 2") && out.contains("entryentity1#0.startproname = 螺丝"));
        out = s.run("set mutexrules 301");
        assertTrue(out.contains("entryentity2#0.mutepronum = M2(#22)") && out.contains("entryentity2#0.muteproname = 螺母"));
        // Setting the rule back to null empties the copied lines and the maximum time again.
        out = s.run("set prochangerules null");
        assertTrue(out.contains("entryentity1.rows = 0") && out.contains("changemaxtime = null"));
    }

    @Test
    void productEditsResetNameAndUnit() {
        s.run("open mps_prolineruledef");
        List<String> out = s.run("addrow m_entryentity", "set protype#0 \"bd_material\"", "set pronum#0 22");
        assertTrue(out.contains("m_entryentity#0.baseunit = KG(#33)"));
        out = s.run("set protype#0 \"bd_materialgroup\"");
        assertTrue(out.contains("m_entryentity#0.baseunit = null"));
    }

    @Test
    void rebuildsPriorityRowsWithOtherRulesAndWritesPriorityBack() {
        // The row added here is left without a product, so only the second line gets one.
        s.run("open mps_prolineruledef", "set createorg 7", "set prolinenum 91", "addrow m_entryentity");
        line(1, "bd_material", 21);
        // Opening tab tabpageap1 rebuilds p_entryentity into two rows; the second belongs to
        // another rule on work centre 92 and its priority cell is disabled.
        List<String> out = s.run("tab tabap tabpageap1");
        assertTrue(out.contains("p_entryentity.rows = 2") && out.contains("p_entryentity#1.productlinenum = WC2(#92)")
                && out.contains("disable: prolineprio1#1"));
        // The first line has no product, so the row built for the second line points back at row 1.
        assertEquals("1", s.value("index", 0));
        // A priority edit is written back to the bill line that the row's index names: row 0 has
        // index 1, so m_entryentity#1 receives 5.
        out = s.run("set prolineprio1#0 5");
        assertTrue(out.contains("m_entryentity#1.prolineprio = 5"));
        // Re-fetching with regetline greys out the product cell of the other rule's row.
        assertTrue(s.run("op regetline").contains("p_entryentity.cellstyle = pronum1#1 fore #808080"));
    }

    @Test
    void rebuiltPriorityRowsLoseTheOldRowsLocks() {
        s.run("open mps_prolineruledef", "set createorg 7", "set prolinenum 91", "addrow m_entryentity");
        line(1, "bd_material", 21);
        s.run("tab tabap tabpageap1");
        line(2, "bd_material", 22);
        s.run("set pronum#1 22", "op regetline");
        // Row 1 was another rule's locked row; now it is this bill's line 2.
        assertEquals("2", s.value("index", 1));
        // The rebuilt row 1 no longer carries the old disabled state on its priority cell.
        assertTrue(s.runner.view().isEnable("prolineprio1#1"));
    }

    @Test
    void clearsAllRuleDataAfterConfirm() {
        s.run("open mps_prolineruledef", "set prolinenum 91", "set mutexrules 301");
        line(0, "bd_material", 21);
        // Answering no leaves prolinenum untouched, so no line clears it.
        assertTrue(s.run("op cleandata", "answer no").stream().noneMatch(l -> l.equals("prolinenum = null")));
        List<String> out = s.run("op cleandata", "answer yes");
        assertTrue(out.contains("prolinenum = null") && out.contains("m_entryentity.rows = 0") && out.contains("entryentity2.rows = 0"));
    }
}
