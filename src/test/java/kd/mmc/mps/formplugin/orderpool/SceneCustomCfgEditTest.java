/*
 * Drives the scene configuration form through a scripted Runner. Each test loads the same data as
 * user 2001 and opens record 150, then issues set, click, addrow and return commands and checks
 * the data-card entry rows. The tests cover how stored conditions are shown on load and how a
 * designer's returned formula fills both the readable description and the hidden tag field. They
 * also cover the tip when a row has no source, and how blanking a description or changing a row's
 * source clears that row's condition.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.bos.entity.datamodel.IDataModel;

/** Editing the data-card conditions of a user's scene configuration. */
class SceneCustomCfgEditTest {
    /**
     * A Java literal holding a quoted JSON string, in the form the return command takes. Its inner
     * JSON has two filter rows, orderqty >= 50 and orderstatus.number in DRAFT, COMMITTED, joined
     * by logic 1, plus an expression description. The expected text shows orderqty rendered by its
     * caption, logic 1 as 或者, the in list joined by commas, and the expression description
     * appended after 并且.
     */
    private static final String COND = "\"{\\\"filterCondition\\\":{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"orderqty\\\",\\\"compareType\\\":\\\">=\\\","
            + "\\\"value\\\":[{\\\"value\\\":50}],\\\"logic\\\":\\\"1\\\"},{\\\"fieldName\\\":\\\"orderstatus.number\\\",\\\"compareType\\\":\\\"in\\\","
            + "\\\"value\\\":[{\\\"value\\\":\\\"DRAFT\\\"},{\\\"value\\\":\\\"COMMITTED\\\"}]}]},\\\"exprDesc\\\":\\\"数量大于交货数量\\\"}\"";

    /**
     * Each test gets a fresh Runner, so model state from one test never reaches another; data and
     * user are set before the open command, so the form loads from that data as that user.
     */
    private static Runner open() {
        Runner r = new Runner();
        r.run("data src/test/resources/orderpool/scene.json");
        r.run("user 2001");
        r.run("open mps_scenecustomcfg pk=150");
        return r;
    }

    @Test
    void loadShowsReadableConditionsUnchanged() {
        Runner r = open();
        IDataModel m = r.view().getModel();
        assertEquals("orderstatus.number 等于 COMMITTED", m.getValue("datacardfilterdesc", 0));
        assertEquals("material.number 等于 M001 或者 material.number 等于 M002", m.getValue("datacardfilterdesc", 2));
        // Formatting the stored conditions on load must not mark the model as changed.
        assertFalse(m.isDataChanged());
    }

    @Test
    void designerAnswerSetsDescriptionAndCondition() {
        Runner r = open();
        List<String> out = r.run("click datacardfilterdesc#1");
        // The click opens the condition designer modally, passing the row's current formula and
        // the entity number, with the field name as the callback key.
        assertTrue(out.get(0).startsWith("opened botp_condition (Modal) params {formula={\"filterCondition\""));
        assertTrue(out.get(0).endsWith("entitynumber=mps_orderpoolmodel} callback datacardfilterdesc"));
        r.run("return " + COND);
        IDataModel m = r.view().getModel();
        assertEquals("订单数量 大于等于 50 或者 orderstatus.number 属于 DRAFT,COMMITTED 并且 数量大于交货数量", m.getValue("datacardfilterdesc", 1));
        assertTrue(((String) m.getValue("datacardfilter_tag", 1)).contains("\"orderqty\""));
        r.run("click datacardfilterdesc#1");
        // An empty answer from the designer leaves the previous condition in the tag field rather
        // than clearing it.
        r.run("return \"\"");
        assertTrue(((String) m.getValue("datacardfilter_tag", 1)).contains("\"orderqty\""));
    }

    @Test
    void sourceMustComeFirst() {
        Runner r = open();
        // The new row sits at index 4 and has no data source, so clicking its condition gives only
        // a tip.
        r.run("addrow datacardentry");
        assertEquals(List.of("tip: 请先录入“数据来源”。"), r.run("click datacardfilterdesc#4"));
    }

    @Test
    void blankDescriptionOrNewSourceClearsCondition() {
        Runner r = open();
        IDataModel m = r.view().getModel();
        r.run("set datacardfilterdesc#0 \"\"");
        assertNull(m.getValue("datacardfilter_tag", 0));
        // Changing row 2's source clears both its tag and its description, while row 1 keeps its
        // DRAFT condition, so clearing happens per row.
        r.run("set datacardsrc#2 132");
        assertNull(m.getValue("datacardfilter_tag", 2));
        assertNull(m.getValue("datacardfilterdesc", 2));
        assertTrue(((String) m.getValue("datacardfilter_tag", 1)).contains("DRAFT"));
    }
}
