/*
 * Each test opens one of the rule forms through the shared Scenario and then checks either the
 * echoed output lines or the rows the store holds after a save. The checks cover picker filters
 * and single or multiple selection, sorting of substitution rows on save, and name fields that
 * follow the chosen product and are cleared on a type change. Two further checks cover refusal of
 * the same product on both sides of a changeover and keeping the before and after group pickers
 * exclusive.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.formplugin.Scenario;

/** The rule base-data forms: substitution, changeover and mutex rules, and the mutex control form. */
class RuleFormsTest {
    private final Scenario s = new Scenario("basedata/data.json");

    @Test
    void mutexGroupPickerIsSingleSelectOnlyForTypeB() {
        s.run("open mps_mutexrulectrl", "set type \"B\"");
        // Only the first output line is checked, because it carries the picker's selection mode.
        assertTrue(s.run("f7 group").get(0).startsWith("f7 group (single) -> bd_materialgroup"));
        s.run("set type \"A\"");
        assertTrue(s.run("f7 group").get(0).startsWith("f7 group (multi) -> bd_materialgroup"));
    }

    @Test
    void substitutionRowsAreSortedByQuantityOnSave() {
        // Quantities are entered as 5 then 2; after the save the first stored row holds 2, so rows
        // end up in ascending quantity.
        s.run("open mps_exchangerulearchive", "set number \"R1\"", "addrow entryentity", "set qty#0 5", "addrow entryentity", "set qty#1 2", "op save");
        DynamicObject saved = s.runner.store().loadAll("mps_exchangerulearchive").get(0);
        // compareTo is used instead of equals because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal(2).compareTo(saved.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
    }

    @Test
    void groupPickersStayExclusive() {
        s.run("open mps_exchangerulearchive", "set beforegroup [11,12]");
        // Each group picker excludes the other side's choice: with 11 and 12 chosen before, the
        // after picker offers only 13, and with 13 after, the before picker offers 11 and 12.
        assertTrue(s.run("f7 aftergroup").contains("f7 aftergroup -> bd_materialgroup where [id not in [11, 12]]: G3(#13)"));
        s.run("set aftergroup 13");
        assertTrue(s.run("f7 beforegroup").contains("f7 beforegroup (multi) -> bd_materialgroup where [id != 13]: G1(#11), G2(#12)"));
    }

    @Test
    void changeRuleNamesFollowProductsAndTypes() {
        List<String> out = s.run("open mps_exchangerule pk=201");
        assertTrue(out.contains("entryentity#0.preproname = 螺丝") && out.contains("entryentity#1.afterproname = 塑料"));
        // Changing a row's type clears both its product and the product name.
        out = s.run("set preprotype#1 \"bd_material\"");
        assertTrue(out.contains("entryentity#1.prepronum = null") && out.contains("entryentity#1.preproname = null"));
        out = s.run("set prepronum#1 21");
        assertTrue(out.contains("entryentity#1.preproname = 螺丝"));
    }

    @Test
    void changeRuleRejectsSameProductOnBothSides() {
        s.run("open mps_exchangerule pk=201");
        // Setting 22 as row 0's before product raises the same-product error, and the cell is left
        // null afterwards.
        List<String> out = s.run("set prepronum#0 22");
        assertTrue(out.contains("error: 换产前产品不允许与换产后产品相同。"));
        assertNull(s.value("prepronum", 0));
        // The check also runs from the after side, with its own message.
        out = s.run("set afterpronum#1 11");
        assertTrue(out.contains("error: 换产后产品不允许与换产前产品相同。"));
    }

    @Test
    void mutexRuleNameFollowsProductAndTypeClearsIt() {
        List<String> out = s.run("open mps_mutexrule pk=301");
        assertTrue(out.contains("entryentity#0.objproname = 螺母"));
        // The name field follows a newly chosen product on the same row.
        assertTrue(s.run("set objpronum#0 21").contains("entryentity#0.objproname = 螺丝"));
        out = s.run("set objprotype#0 \"bd_materialgroup\"");
        assertTrue(out.contains("entryentity#0.objpronum = null") && out.contains("entryentity#0.objproname = null"));
    }
}
