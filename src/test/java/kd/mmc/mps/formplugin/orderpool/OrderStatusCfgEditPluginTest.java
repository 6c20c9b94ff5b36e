/*
 * Checks the clicks on an entry row of the order status config form. Each of the four row links
 * needs the target entity first, and the status rule also needs the row's order status and source
 * entity. The field, condition and rule dialogs then write their results back into row 0.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;

class OrderStatusCfgEditPluginTest {
    private Runner r;

    @BeforeEach
    void setUp() {
        r = new Runner();
        r.run("data src/test/resources/orderpool/pool.json");
        r.run("open mps_orderstatuscfg");
        // Each test works on the single row added here, addressed as #0.
        r.run("addrow entryentity");
    }

    @Test
    void rowClicksNeedTheTargetEntityAndTheRuleNeedsItsRow() {
        for (String key : new String[]{"statusmark", "datemark", "statuscondition", "statusrule"}) {
            // All four links stop at the same tip until desentity is set, and the key serves as
            // the assertion message.
            assertEquals(List.of("tip: 请先选择目标实体字段。"), r.run("click " + key + "#0"), key);
        }
        r.run("set desentity \"mps_orderpoolmodel\"");
        // The rule link checks its prerequisites in turn: order status first, then source entity.
        assertEquals(List.of("tip: 请先选择所在订单状态字段。"), r.run("click statusrule#0"));
        r.run("set orderstatus#0 11");
        assertEquals(List.of("tip: 请先选择所在行源实体字段。"), r.run("click statusrule#0"));
    }

    @Test
    void statusAndDateFieldsArePickedFromTheTargetEntity() {
        r.run("set desentity \"mps_orderpoolmodel\"");
        // The status field chooser lists the target entity's fields, text fields such as lot
        // included.
        assertTrue(r.run("click statusmark#0").get(0).contains("\"id\":\"lot\""));
        // The chosen field fills the row's caption and its field key.
        assertEquals(List.of("closed bos_entityfieldselect", "entryentity#0.statusmark = 订单号", "entryentity#0.statusfield = orderno"),
                r.run("return \"orderno\""));
        assertTrue(r.run("click datemark#0").get(0).endsWith("callback datemark"));
        assertTrue(r.run("return \"expectsbmtdate\"").contains("entryentity#0.datemark = 预计交货日期"));
        r.run("click datemark#0");
        // The date chooser rejects a text field with a tip.
        assertEquals(List.of("closed bos_entityfieldselect", "tip: 请选择日期类型字段。"), r.run("return \"lot\""));
    }

    @Test
    void conditionAndRuleDialogsFillTheRow() {
        r.run("set desentity \"mps_orderpoolmodel\"");
        String opened = r.run("click statuscondition#0").get(0);
        // The condition dialog gets the target entity and its field tree, which includes the lot
        // caption.
        assertTrue(opened.startsWith("opened botp_condition (Modal) params {formula=, entitynumber=mps_orderpoolmodel, treenodes=") && opened.contains("\"text\":\"履约批次\""));
        List<String> out = r.run("return \"{\\\"filterCondition\\\":{\\\"filterRow\\\":[]},\\\"exprDesc\\\":\\\"单据状态 等于 C\\\"}\"");
        // The row shows the returned exprDesc as its condition text.
        assertTrue(out.contains("entryentity#0.statuscondition = 单据状态 等于 C"), out.toString());
        r.run("set orderstatus#0 11");
        r.run("set srcentity#0 \"sm_salorder\"");
        // The rule dialog gets status 11's number and name plus both entities.
        assertEquals(List.of("opened mps_statusrule_edit (Modal) params {ruleNumber=S01, ruleName=待排产, ruleSrcEntity=sm_salorder, "
                + "ruleDesEntity=mps_orderpoolmodel} callback statusrule"), r.run("click statusrule#0"));
        // The rule comes back as an id-to-name map, and the row stores both the id and the name.
        assertTrue(r.run("return {\"9001\":\"规则A\"}").containsAll(
                List.of("closed mps_statusrule_edit", "entryentity#0.statusruleid = 9001", "entryentity#0.statusrule = 规则A")));
    }
}
