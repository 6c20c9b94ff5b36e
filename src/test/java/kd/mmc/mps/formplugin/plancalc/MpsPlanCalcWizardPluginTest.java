/*
 * Drives the plan calculation wizard mps_plancaculate over plancalc.json, with the user and
 * current organization chosen per test. The tests cover the default planning organization and how
 * each F7 picker's filter narrows to allowed ids. They also check how picking source demands fills
 * the bill rows and how changing a header or row field clears what depends on it. Further checks
 * cover the bill and material tabs excluding each other, and starting a calculation writing a log
 * row, switching the view to it and pre-filling the user's next wizard.
 */
package kd.mmc.mps.formplugin.plancalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

class MpsPlanCalcWizardPluginTest {

    private static Runner wizard(long user, long org) {
        Runner r = new Runner();
        r.run("data src/test/resources/plancalc/plancalc.json");
        r.run("user " + user);
        r.run("org " + org);
        r.run("open mps_plancaculate");
        return r;
    }

    /**
     * Reference fields hold DynamicObjects; this reduces one to its primary key and keeps null as
     * null, so empty fields can be asserted directly.
     */
    private static Object id(Object ref) {
        return ref == null ? null : ((DynamicObject) ref).getPkValue();
    }

    /** Plan program PG-01 and two demand rows of SO-001 picked into the first row. */
    private static Runner withBillRows(long user) {
        // Returning the bare id 7001 picks the bill without naming an entry; per the method's
        // comment this yields two demand rows in the bill tab.
        Runner r = wizard(user, 2);
        r.run("set plangram 1101");
        r.run("addrow entryentity");
        r.run("set entrybilltype#0 501");
        r.run("click entrybillno#0");
        r.run("return [7001]");
        return r;
    }

    @Test
    void newWizardTakesPermittedPlanOrg() {
        // the current org 3 is not a planning org: the first permitted org is taken
        assertEquals(1L, id(wizard(1002, 3).view().getModel().getValue("org")));
        // When the current org 2 is itself a permitted planning org, it is kept.
        assertEquals(2L, id(wizard(1002, 2).view().getModel().getValue("org")));
    }

    @Test
    void pickersAreNarrowed() {
        Runner r = wizard(1002, 2);
        // The org picker is limited to ids 1 and 2, and the program picker is refused with an
        // error and cancelled once org is blank.
        assertTrue(r.run("f7 org").contains("f7 org -> bos_org where [id in [1, 2]]: HQ(#1), F01(#2)"));
        r.run("set org null");
        assertEquals(List.of("error: 请先录入计划组织。", "f7 plangram cancelled"), r.run("f7 plangram"));
        r.run("addrow entryentity");
        // The bill-type picker before any program gives only a tip; with program 1101 set it is
        // limited to id 501.
        assertTrue(r.run("f7 entrybilltype#0").contains("tip: 请填写主生产计划方案。"));
        r.run("set org 2");
        r.run("set plangram 1101");
        r.run("addrow entryentity");
        assertTrue(r.run("f7 entrybilltype#0").contains("f7 entrybilltype -> mrp_resource_dataconfig where [id in [501]]: SO(#501)"));
        // The BOM picker needs both material and demand org on the row; with them it filters on
        // material id 301, status C and enable 1.
        assertEquals(List.of("tip: 需求组织，物料编码为空。", "f7 bom cancelled"), r.run("f7 bom#0"));
        r.run("set entrymaterial#0 301");
        r.run("set requireorg#0 2");
        assertTrue(r.run("f7 bom#0").contains("f7 bom -> pdm_mftbom where [materialid = 301, status = 'C', enable = '1']: BOM-301(#1501)"));
        r.run("addrow entryentity_m");
        r.run("addrow entryentity_m");
        r.run("set entrymaterial_m#0 301");
        // In the material tab, a material already used on another row is left out of the list: row
        // 0 still sees 301 because it is its own value, while row 1 sees only 302.
        assertTrue(r.run("f7 entrymaterial_m#0").contains("f7 entrymaterial_m -> bd_material where [id in [301, 302]]: M-301(#301), M-302(#302)"));
        assertTrue(r.run("f7 entrymaterial_m#1").contains("f7 entrymaterial_m -> bd_material where [id in [302]]: M-302(#302)"));
    }

    @Test
    void pickedSourceDemandsFillRows() {
        Runner r = wizard(1002, 2);
        r.run("set plangram 1101");
        r.run("addrow entryentity");
        // The bill number cannot be picked before the row's bill type, and the tip counts rows
        // from 1.
        assertTrue(r.run("click entrybillno#0").contains("tip: 需求范围第1行，请先录入需求单据类型。"));
        r.run("set entrybilltype#0 501");
        assertTrue(r.run("click entrybillno#0").contains(
                "opened bos_listf7 of sm_salorder (Modal) filters [billstatus = 'C'] callback callback_select_src_bill"));
        // An object with entryid picks that one entry; the second object names only bill 7002, and
        // together they fill two rows.
        r.run("return [{\"id\":7001,\"entryid\":70012},{\"id\":7002}]");
        IDataModel m = r.view().getModel();
        assertEquals(2, m.getEntryRowCount("entryentity"));
        assertEquals("SO-001", m.getValue("entrybillno", 0));
        assertEquals(302L, id(m.getValue("entrymaterial", 0)));
        assertEquals(70012L, m.getValue("billentryid", 0));
        assertEquals("billentry", m.getValue("billentrykey", 0));
        assertEquals(2L, id(m.getValue("requireorg", 0)));
        assertEquals("B", m.getValue("runtype", 0));
        assertEquals("蓝", m.getValue("abc_color", 0));
        assertEquals(501L, id(m.getValue("entrybilltype", 1)));
        // compareTo is used so the quantity check ignores BigDecimal scale.
        assertEquals(0, new java.math.BigDecimal(8).compareTo((java.math.BigDecimal) m.getValue("demandqty", 1)));
        // a row already chosen and, with uncalc_only, a calculated demand are kept out of the next list
        r.run("addrow entryentity");
        r.run("set entrybilltype#2 501");
        r.run("set uncalc_only true");
        List<String> out = r.run("click entrybillno#2");
        assertTrue(out.toString().contains("filters [billstatus = 'C', billentry.id not in [70021, 70011, 70012]]"), out.toString());
        r.run("return [7001]");
        assertEquals("A", m.getValue("runtype", 2));
        assertEquals(70011L, m.getValue("billentryid", 2));
    }

    @Test
    void changesClearDependentData() {
        Runner r = withBillRows(1002);
        IDataModel m = r.view().getModel();
        // Blanking a bill number clears the row's material and sets bill id to 0 but keeps its
        // bill type; changing the bill type clears the number and zeroes the quantity.
        r.run("set entrybillno#0 \"\"");
        assertNull(m.getValue("entrymaterial", 0));
        assertEquals(0L, m.getValue("billid", 0));
        assertEquals(501L, id(m.getValue("entrybilltype", 0)));
        r.run("set entrybilltype#1 502");
        assertEquals("", m.getValue("entrybillno", 1));
        assertEquals(0, java.math.BigDecimal.ZERO.compareTo((java.math.BigDecimal) m.getValue("demandqty", 1)));
        // A new program empties the bill rows, and a new org clears the program and the material
        // rows as well.
        r.run("set plangram 1103");
        assertEquals(0, m.getEntryRowCount("entryentity"));
        r.run("addrow entryentity_m");
        r.run("set org 1");
        assertNull(m.getValue("plangram"));
        assertEquals(0, m.getEntryRowCount("entryentity_m"));
    }

    @Test
    void billAndMaterialTabsStayExclusive() {
        Runner r = withBillRows(1002);
        IDataModel m = r.view().getModel();
        List<String> out = r.run("tab tabap tab_material");
        // Switching tabs while the other tab has rows asks first: no keeps the rows, yes clears
        // them and activates the tab, and the reverse switch clears material rows the same way.
        assertTrue(out.contains("confirm [YesNo]: 已有选单数据，继续选料将清除选单数据。"), out.toString());
        r.run("answer no");
        assertEquals(2, m.getEntryRowCount("entryentity"));
        r.run("tab tabap tab_material");
        assertTrue(r.run("answer yes").contains("tabap.active = tab_material"));
        assertEquals(0, m.getEntryRowCount("entryentity"));
        r.run("addrow entryentity_m");
        r.run("tab tabap tab_bill");
        r.run("answer yes");
        assertEquals(0, m.getEntryRowCount("entryentity_m"));
    }

    @Test
    void startCalculationSavesLogAndRemembersChoice() {
        Runner r = wizard(1003, 2);
        // Starting without a program gives a tip; program 1103 is refused because the data already
        // holds a running calculation for it.
        assertEquals(List.of("tip: 请填写主生产计划方案。"), r.run("op startcaculate"));
        r.run("set plangram 1103");
        assertTrue(r.run("op startcaculate").get(0).startsWith("error: 该计划方案存在正在运行的计划"));
        r = withBillRows(1003);
        // The BOM is set on row 0 so that its id reaches the first scope entry.
        r.run("set bom#0 1501");
        List<String> out = r.run("op startcaculate");
        assertTrue(out.get(0).startsWith("opened mps_plancaculate_log pk="), out.toString());
        // The new log is read at index 2 of the stored rows, after the logs loaded from the data
        // file.
        Map<String, Object> log = r.store().rows("mps_plancaculate_log").get(2);
        assertEquals("A", log.get("calculatestatus"));
        assertEquals(1101L, log.get("plangram"));
        assertEquals("MPS_CALC", log.get("runtype"));
        assertEquals("C", log.get("status"));
        List<?> scope = (List<?>) log.get("calcscope_entry");
        // Each of the two bill rows becomes one scope entry, in row order.
        assertEquals(2, scope.size());
        assertEquals("B", ((Map<?, ?>) scope.get(0)).get("scope_seltype"));
        assertEquals(1501L, ((Map<?, ?>) ((Map<?, ?>) scope.get(0)).get("scope_bom")).get("id"));
        // After starting, the view shows the saved log itself.
        assertEquals(log.get("id"), r.view().getModel().getDataEntity().getPkValue());
        // the next wizard of this user opens with the organization and program just used
        r.run("open mps_plancaculate");
        assertEquals(1101L, id(r.view().getModel().getValue("plangram")));
        assertEquals(2L, id(r.view().getModel().getValue("org")));
    }
}
