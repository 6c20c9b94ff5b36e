/*
 * Tests the order and product check job on the order pool list; each test reloads the data, sets
 * org 100 and opens the list. chooseOrgAndRows filters the list to org 100 and selects rows 0 and
 * 1, which the check needs. op ordercheck first asks for confirmation, and only answer yes runs
 * it. The tests then read the stored orders' results and open the check detail of the failed row.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;

/** The order pool list's order and product check job and its check details. */
class OrderCheckJobListTest {
    private final Runner r = new Runner();

    @BeforeEach
    void load() {
        r.run("data src/test/resources/orderpool/fulfill.json");
        r.run("org 100");
        r.run("list mps_orderpoolmodel");
    }

    private void chooseOrgAndRows() {
        // The org filter comes first; without it the check refuses with a tip.
        r.run("search filtercontainerap org.id = 100");
        r.run("select billlistap 0 1");
    }

    @Test
    void confirmedOrderCheckWritesResultsAndOpensDetails() {
        chooseOrgAndRows();
        assertEquals(List.of("confirm [YesNo]: 您确定要对选择的数据执行检查吗？"), r.run("op ordercheck"));
        List<String> out = r.run("answer yes");
        // Of the two rows one passes (A) and one fails (B) with the BOM message, and only order
        // 102 shows up as saved.
        assertTrue(out.contains("success: 检查完成：共2条，通过1条，异常1条。"), out::toString);
        assertTrue(out.contains("saved mps_orderpoolmodel #102 OP-002"), out::toString);
        Map<String, Object> passed = r.store().row("mps_orderpoolmodel", 101L);
        Map<String, Object> failed = r.store().row("mps_orderpoolmodel", 102L);
        assertEquals("A", passed.get("ordercheckresult"));
        assertEquals("B", failed.get("ordercheckresult"));
        assertEquals("BOM检查：bomcode未维护", failed.get("orderabnormalinfo"));
        assertEquals("订单检查方案", failed.get("orderresourcecheck"));
        assertEquals("", failed.get("productcheckresult"));

        // Row 1's detail opens modally on the check detail bill whose number order 102 stores in
        // ordercheckdetail.
        out = r.run("click ordercheckdetail#1");
        assertTrue(out.get(0).startsWith("opened mps_checkdetail pk=") && out.get(0).endsWith("(Modal)"), out::toString);
        assertEquals("B", r.view().getModel().getValue("checkresult"));
        assertEquals(failed.get("ordercheckdetail"), r.view().getModel().getValue("billno"));
        assertEquals("A", r.view().getModel().getValue("itemresult", 1));
    }

    @Test
    void checkNeedsRowsAnOrgAndASchemeAndAConfirmation() {
        assertEquals(List.of("tip: 请选择需要进行检查的数据行。"), r.run("op ordercheck"));
        r.run("select billlistap 0");
        assertEquals(List.of("tip: 请先选择计划组织。"), r.run("op ordercheck"));
        chooseOrgAndRows();
        // No check scheme matches for the product check, so it stops with a tip.
        assertEquals(List.of("tip: 未找到符合条件的检查方案，请检查订单履约运行方案配置。"), r.run("op productcheck"));
        r.run("op ordercheck");
        // Answering no runs nothing, so row 0 has no detail to open.
        assertEquals(List.of(), r.run("answer no"));
        assertEquals(List.of("tip: 未找到检查详情数据，请重新检查后刷新处理。"), r.run("click ordercheckdetail#0"));
    }

    @Test
    void runPlanWithoutCheckItemsReportsAnError() {
        // With the run plan's check entries removed, the confirmed check reports an error and
        // saves nothing.
        r.store().row("mps_orderpoolrunplan", 301L).remove("entryentity_ordercheck");
        chooseOrgAndRows();
        r.run("op ordercheck");
        List<String> out = r.run("answer yes");
        assertTrue(out.contains("error: 默认订单履约运行方案没有检查项，无法检查。"), out::toString);
        assertTrue(out.stream().noneMatch(l -> l.startsWith("saved")), out::toString);
    }
}
