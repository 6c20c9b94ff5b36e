/*
 * Tests the time standard, fulfilment path and operation picker forms, with the fulfil data and
 * org 100 loaded before each test. The node-field tests click a node cell, read the JSON the field
 * selector opens with, answer with return, and then check both the shown and the stored field
 * columns. The path tests check the product pickers against the product families' BOM type and
 * refuse duplicate priorities. The operation test selects two rows and reads the data the closed
 * picker returns.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;
import host.View;
import kd.bos.entity.datamodel.IDataModel;

/** Time standard node fields, fulfilment path pickers and priorities, and the operation picker. */
class FulfillConfigTest {
    private final Runner r = new Runner();

    @BeforeEach
    void load() {
        r.run("data src/test/resources/orderpool/fulfill.json");
        r.run("org 100");
    }

    @Test
    void nodeFieldPickerOffersDateFieldsAndWritesTheChoice() {
        r.run("open mps_orderfulfilltime pk=601");
        r.run("addrow mps_fulfilltimeset");
        // The first output line carries the selector's field list as JSON and ends with the
        // callback name; only date fields are listed, so bizdate is present and orderno is not.
        String opened = r.run("click startnode#0").get(0);
        assertTrue(opened.startsWith("opened bos_entityfieldselect (Modal)") && opened.contains("\"id\":\"bizdate\"")
                && !opened.contains("\"id\":\"orderno\"") && opened.endsWith("callback startnode"), opened);
        r.run("return \"bizdate\"");
        // The chosen key is written both to the shown startnode and to the startnodefield column.
        assertEquals("bizdate", r.view().getModel().getValue("startnode", 0));
        assertEquals("bizdate", r.view().getModel().getValue("startnodefield", 0));
    }

    @Test
    void nodeFieldNeedsABizObjectAndAnExistingDateField() {
        r.run("open mps_orderfulfilltime");
        r.run("addrow mps_ontimeset");
        // A new bill has no business object, so the selector is not opened.
        assertEquals(List.of("tip: 请先选择业务对象。"), r.run("click actualnode#0"));
        r.run("open mps_orderfulfilltime pk=601");
        r.run("click actualnode#0");
        // A non-date field and an unknown key each give a tip and leave actualnodefield at
        // actshipdate from the data.
        assertTrue(r.run("return \"orderno\"").contains("tip: 请选择时间或日期类型字段。"));
        r.run("click actualnode#0");
        assertTrue(r.run("return \"nosuchfield\"").contains("tip: 未找到选中字段的元数据。"));
        assertEquals("actshipdate", r.view().getModel().getValue("actualnodefield", 0));
    }

    @Test
    void productPickersOfferThePbomMaterials() {
        r.run("open mps_fulfillpathconfig");
        // With the data as loaded, the family picker offers 501 and 503 and the code picker offers
        // 501 and 502.
        assertEquals(List.of("f7 productfamily -> bd_material where [id in [501, 503]]: MAT-A(#501), MAT-C(#503)"), r.run("f7 productfamily"));
        assertEquals(List.of("f7 productcode -> bd_material where [id in [501, 502]]: MAT-A(#501), MAT-B(#502)"), r.run("f7 productcode"));
        // After every family is switched to EBOM and its PBOM removed, the family picker is
        // unfiltered and the code picker gets an empty id list.
        for (Map<String, Object> family : r.store().rows("mds_productfamily")) {
            family.put("bomtype", "EBOM");
            family.remove("materielpbom");
        }
        assertEquals(List.of("f7 productfamily -> bd_material: MAT-A(#501), MAT-B(#502), MAT-C(#503)"), r.run("f7 productfamily"));
        assertEquals(List.of("f7 productcode -> bd_material where [id in []]: (no rows)"), r.run("f7 productcode"));
    }

    @Test
    void aRepeatedPriorityIsCleared() {
        r.run("open mps_fulfillpathconfig");
        for (int i = 0; i < 3; i++) {
            r.run("addrow configentity");
        }
        r.run("set priority#0 1");
        r.run("set priority#1 2");
        // Repeating priority 1 on row 2 shows a tip and clears that cell.
        assertTrue(r.run("set priority#2 1").contains("tip: 优先级字段不允许重复。"));
        assertNull(r.view().getModel().getValue("priority", 2));
        // A fresh value 3 is accepted, with only its echo as output.
        assertEquals(List.of("configentity#2.priority = 3"), r.run("set priority#2 3"));
        // An edit to an already filled row is checked against the other rows as well.
        assertTrue(r.run("set priority#0 2").contains("tip: 优先级字段不允许重复。"));
    }

    @Test
    void operationPickerListsTheEntityOperationsAndReturnsTheChosen() {
        // The context names the entity whose operations are listed.
        r.run("open mps_operationselect context={\"nodeProperties\":{\"formKey\":\"mps_orderpoolmodel\"}}");
        IDataModel model = r.view().getModel();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("entryentity"); i++) {
            codes.add((String) model.getValue("fcode", i));
        }
        // Eight operations are listed; positions are looked up by code, so the list order does not
        // matter to the test.
        assertEquals(8, codes.size());
        int check = codes.indexOf("ordercheck");
        int save = codes.indexOf("save");
        assertEquals("订单检查", model.getValue("fname", check));
        assertEquals("donothing", model.getValue("ftype", check));
        r.run("select entryentity " + check + " " + save);
        // The picker view is kept before clicking ok, because afterwards it is closed and holds
        // one name and number map per chosen row, in the order selected here.
        View picker = r.view();
        r.run("click btnok");
        assertTrue(picker.isClosed());
        assertEquals(List.of(Map.of("name", "订单检查", "number", "ordercheck"), Map.of("name", "save", "number", "save")),
                picker.getReturnData());
    }
}
