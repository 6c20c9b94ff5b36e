/*
 * Covers the order pool run log and run plan forms. The run log cases click each step row's
 * associateform link and check which form opens with which parameters. The run plan cases cover
 * the date field chooser, the allocation scope condition dialog, and the entries filled from the
 * chosen source group and check schemes. Each test starts from a new Runner on pool.json with org
 * 1.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;

/** The order pool run log and run plan forms. */
class OrderPoolRunTest {
    /**
     * This is the shared tail of each run-log link line, and the two %d take the row index and
     * step sequence, so String.format(PARAMS, 0, 1) gives "... fromlog_index=0,
     * fromlog_entrystepseq=1}".
     */
    private static final String PARAMS = " (MainNewTabPage) params {fromlog_id=5001, fromlog_index=%d, fromlog_entrystepseq=%d}";
    private Runner r;

    @BeforeEach
    void setUp() {
        r = new Runner();
        r.run("data src/test/resources/orderpool/pool.json");
        r.run("org 1");
    }

    @Test
    void runLogStepOpensItsLinkedData() {
        r.run("open mps_orderpoolrunlog pk=5001");
        // Row 0 opens the calc detail list restricted to its two linked pks.
        assertEquals(List.of("opened bos_list of mrp_calcdetail" + String.format(PARAMS, 0, 1) + " pks [5101, 5102]"),
                r.run("click associateform#0"));
        // Row 1 has no linked rows, yet the list still opens, with the single pk 0 and a no-data
        // message appended.
        assertEquals(List.of("opened bos_list of mrp_planorder" + String.format(PARAMS, 1, 2) + " pks [0] \"未找到关联数据。\""),
                r.run("click associateform#1"));
        // Only the line ending is checked here, and pk 5301 identifies the assistance log.
        assertTrue(r.run("click associateform#2").get(0).endsWith(" pks [5301]"), "the suffix names the assistance log");
        // Row 3 opens a report rather than a list, passing the log id and number as query values.
        assertEquals(List.of("opened mrp_pur_forecast_rpt" + String.format(PARAMS, 3, 4) + " query {caculatelogid=5001, caculatelog=LOG-001}"),
                r.run("click associateform#3"));
        // Row 4 opens nothing and prints nothing.
        assertEquals(List.of(), r.run("click associateform#4"));
    }

    @Test
    void runPlanDateFieldIsPickedFromTheOrderPoolDateFields() {
        r.run("open mps_orderpoolrunplan");
        String opened = r.run("click daterfield").get(0);
        // The chooser payload lists date fields such as reqshipdate and reqsbmtdate and leaves out
        // the text field lot.
        assertTrue(opened.contains("\"id\":\"reqshipdate\"") && opened.contains("\"id\":\"reqsbmtdate\"") && !opened.contains("\"id\":\"lot\""), opened);
        // Returning a date field closes the chooser and fills both the caption field and the mark
        // field, the latter with the field key.
        assertEquals(List.of("closed bos_entityfieldselect", "daterfield = 要求发货日期", "datefieldmark = reqshipdate"), r.run("return \"reqshipdate\""));
        r.run("click daterfield");
        // Returning a non-date field closes the chooser and prints a tip instead of filling the
        // fields.
        assertEquals(List.of("closed bos_entityfieldselect", "tip: 请选择日期类型字段。"), r.run("return \"orderno\""));
    }

    @Test
    void runPlanAllocationScopeKeepsTheConditionAndItsDescription() {
        r.run("open mps_orderpoolrunplan");
        // The first open passes an empty formula and the entity number, and the result comes back
        // through allocscope_callback.
        assertEquals(List.of("opened botp_condition (Modal) params {formula=, entitynumber=mps_orderpoolmodel} callback allocscope_callback"),
                r.run("click allocscope"));
        // The backslashes escape twice, once for Java and once for the quoted command argument,
        // and the payload holds two filter rows, the first with logic "1".
        String json = "{\\\"filterCondition\\\":{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"orderqty\\\",\\\"compareType\\\":\\\">\\\",\\\"value\\\":[{\\\"value\\\":5}],"
                + "\\\"logic\\\":\\\"1\\\"},{\\\"fieldName\\\":\\\"lot\\\",\\\"compareType\\\":\\\"like\\\",\\\"value\\\":[{\\\"value\\\":\\\"FB\\\"}]}]}}";
        // The stored description joins the two rows with the "or" word that the first row's logic
        // "1" yields.
        assertTrue(r.run("return \"" + json + "\"").contains("allocscope = 订单数量 大于 5 或者 履约批次 包含 FB"));
        // Reopening the dialog passes the stored condition back as its formula.
        assertTrue(r.run("click allocscope").get(0).contains("formula={\"filterCondition\""));
        // Returning an empty string only closes the dialog.
        assertEquals(List.of("closed botp_condition"), r.run("return \"\""));
    }

    @Test
    void runPlanPickerAndEntriesFollowTheChosenSchemes() {
        r.run("open mps_orderpoolrunplan");
        assertTrue(r.run("f7 invallocplan").get(0).endsWith(": IP1(#1001001)"));
        List<String> out = r.run("set ordersourceconf 1101");
        // Group 1101 fills two data-source rows, and row 1 points at mps_orderpoolmodel.
        assertTrue(out.contains("entryentity_datasrc.rows = 2") && out.contains("entryentity_datasrc#1.sourcebillentity = mps_orderpoolmodel(#mps_orderpoolmodel)"), out.toString());
        // Group 1102 has no configs, so only the field line prints and the existing rows stay.
        assertEquals(List.of("ordersourceconf = G2(#1102)"), r.run("set ordersourceconf 1102"), "a group without configs keeps the rows");
        // Clearing the group empties the entry.
        assertTrue(r.run("set ordersourceconf null").contains("entryentity_datasrc.rows = 0"));
        out = r.run("set ordercheckscheme 1301");
        assertTrue(out.contains("entryentity_ordercheck#1.ordercheckitem = CI2(#1402)"), out.toString());
        // Scheme 1302 prints only the field line and fills no check rows.
        assertEquals(List.of("ordercheckscheme = CS2(#1302)"), r.run("set ordercheckscheme 1302"));
        assertTrue(r.run("set productcheckscheme 1303").contains("entryentity_productcheck#0.productcheckitem = CI3(#1403)"));
        assertTrue(r.run("set productcheckscheme null").contains("entryentity_productcheck.rows = 0"));
    }
}
