/*
 * Drives the schedule-plan handler form, opened under a scheduling workspace on the proplandrop
 * data, through its drop, refreshentry, dropset, trackup and trackdown operations. open() caches a
 * compute parameter; 5001 and 5002 lead to the drop settings of orgs 1001 and 1002. It then copies
 * each named plan's id, source bill type, source bill id and source order number from the store
 * into a new grid row. Assertions read the printed messages, the stored plans, orders and bill
 * tracker rows, and the handler's grid and page cache.
 */
package kd.mmc.mps.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Runner;
import host.Values;

/** The drop, refresh, drop-setting and trace operations of the schedule-plan handler form. */
class ProPlanDropSetFormShowTest {
    private final Runner r = new Runner();

    /** The handler form in the workspace of compute parameter paramId, with the plans as selected rows. */
    private void open(long paramId, String... billnos) {
        r.run("data src/test/resources/proplandrop/data.json");
        r.run("org 1001");
        r.run("open mps_productlineschedule");
        r.run("cache computparamid " + paramId);
        r.run("open mps_scheduleplanhandler parent=mps_productlineschedule");
        // The select command is built alongside the rows so that one select covers every added
        // row; with no bill numbers it selects nothing.
        StringBuilder select = new StringBuilder("select entryentity");
        for (int i = 0; i < billnos.length; i++) {
            // A bill number missing from the store gives null here, and the plan.get calls below
            // then throw.
            Map<String, Object> plan = row("mps_schedulplan_s", "billno", billnos[i]);
            r.run("addrow entryentity");
            r.run("set billno#" + i + " \"" + billnos[i] + "\"");
            r.run("set dataid#" + i + " " + plan.get("id"));
            r.run("set sourcebilltype#" + i + " \"" + ((Map<?, ?>) plan.get("sourcebilltype")).get("id") + "\"");
            r.run("set sourcebillid#" + i + " " + plan.get("sourcebillid"));
            r.run("set sourceorderbillno#" + i + " \"" + plan.get("sourceorderbillno") + "\"");
            select.append(' ').append(i);
        }
        r.run(select.toString());
    }

    /**
     * Returns the first stored row whose field matches value under Values.same, or null when no
     * row does.
     */
    private Map<String, Object> row(String entity, String field, Object value) {
        return r.store().rows(entity).stream().filter(m -> Values.same(m.get(field), value)).findFirst().orElse(null);
    }

    private Object grid(String field, int row) {
        return r.view().getModel().getValue(field, row);
    }

    /**
     * An empty string instead of null makes an assertion on a missing line fail on its content.
     */
    private static String first(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse("");
    }

    @Test
    void dropPushesPlansAndPlanOrdersAndMarksThePlans() {
        open(5001, "P1", "P2", "P3");
        List<String> out = r.run("op drop");
        // Two of the three plans drop; P3 fails because it is not locked. The summary and each
        // reason share one line, separated by a bar.
        assertEquals("message: 共投放3条数据，成功2条，失败1条。 | 排产计划（编号：P3）：业务状态等于已锁定时，才允许投放。", first(out, "message").trim());
        // P1 goes through its plan order PO-1, P2 by its own bill number.
        Map<String, Object> byOrder = row("botp_billtracker", "sourceid", 401);
        Map<String, Object> byPlan = row("botp_billtracker", "sourceid", 702);
        assertEquals("mrp_planorder", byOrder.get("sourceentity"));
        assertEquals("mps_schedulplan_s", byPlan.get("sourceentity"));
        Map<String, Object> order = row("pom_mftorder", "id", byOrder.get("targetid"));
        // P1 records the bill number of the order pushed from its plan order.
        assertEquals(order.get("billno"), row("mps_schedulplan_s", "id", 701).get("targetbillno"));
        // P2 moves to biztype C, while P3, which was not pushed, stays at A.
        assertEquals("C", row("mps_schedulplan_s", "id", 702).get("biztype"));
        assertEquals("A", row("mps_schedulplan_s", "id", 703).get("biztype"));
        assertEquals(0, Values.toDecimal(row("mrp_planorder", "id", 401).get("surplusdropqty")).compareTo(Values.toDecimal(60)));
        // The callback refreshes the selected rows.
        assertEquals(order.get("billno"), grid("targetbillno", 0));
        assertEquals("C", grid("biztype", 1));
    }

    @Test
    void dropSetsLineAndTimesOnTheOrderFromThePlanAndTheOrgsMaterialPlan() {
        open(5001, "P1");
        r.run("op drop");
        // Reads the first tree entry of the order pushed from plan order 401.
        Map<String, Object> line = ((List<Map<String, Object>>) row("pom_mftorder", "id", row("botp_billtracker", "sourceid", 401).get("targetid")).get("treeentryentity")).get(0);
        // The line takes work center 301, its start and its quantity 40 from P1; 2024-06-12 08:00
        // less two working days gives the preparation time 2024-06-10 08:00.
        assertEquals(301L, Values.toLong(line.get("workcenter")));
        assertEquals(Values.toDate("2024-06-12 08:00:00"), line.get("planbegintime"));
        // The org's material plan (2 working days) wins over an older one of another org (5 days).
        assertEquals(Values.toDate("2024-06-10 08:00:00"), line.get("planpreparetime"));
        assertEquals(40, Values.toDecimal(line.get("qty")).intValue());
    }

    @Test
    void dropWritesTheQuantityBackToTheOrdersOfThePlans() {
        open(5001, "P1", "P2");
        r.run("op drop");
        Map<String, Object> full = row("mps_unscheduledorders", "id", 801);
        Map<String, Object> part = row("mps_unscheduledorders", "id", 802);
        Map<String, Object> fullLine = ((List<Map<String, Object>>) full.get("entryentity")).get(0);
        Map<String, Object> partLine = ((List<Map<String, Object>>) part.get("entryentity")).get(0);
        // Order 801 receives P1's whole 40 as pushed, keeps nothing locked and reaches status D.
        // Order 802 receives only 30 from P2 and stays at C.
        assertEquals(40, Values.toDecimal(fullLine.get("pushnum")).intValue());
        assertEquals(0, Values.toDecimal(fullLine.get("locknum")).intValue());
        assertEquals("D", full.get("schedustatus"));
        assertEquals(30, Values.toDecimal(partLine.get("pushnum")).intValue());
        assertEquals("C", part.get("schedustatus"));
    }

    @Test
    void nothingDroppableShowsTheReasons() {
        open(5001, "P3", "P7", "P8");
        List<String> out = r.run("op drop");
        String msg = first(out, "message: 投放失败。");
        // When no plan can drop, the message opens with the failure text and lists each reason,
        // and no order is created.
        assertTrue(msg.contains("P3") && msg.contains("排产基本数量大于0时") && msg.contains("PO-2）单据状态不为已审核"), msg);
        assertTrue(r.store().rows("pom_mftorder").isEmpty());

        open(5001, "P7");
        // With a single failing plan, the reason comes back as an error instead of a message.
        assertEquals("error: 排产计划（编号：P7）：排产基本数量大于0时，才允许投放。", r.run("op drop").get(0).trim());
    }

    @Test
    void planOrdersOfDifferentTypesAreNotDroppedTogether() {
        open(5001, "P1", "P4", "P5");
        String msg = first(r.run("op drop"), "message");
        // The plan orders behind these plans differ in order type, so the whole drop is refused
        // and no order is pushed.
        assertTrue(msg.startsWith("message: 投放失败。") && msg.contains("只能同时投放订单类型相同的计划订单。"), msg);
        assertTrue(r.store().rows("pom_mftorder").isEmpty());
    }

    @Test
    void aPlanOverTheOrdersRemainingQuantityStaysBehind() {
        open(5001, "P1", "P6");
        String msg = first(r.run("op drop"), "message");
        // P6 exceeds what plan order PO-1 has left, so only one order is created and P6 keeps
        // biztype B.
        assertTrue(msg.startsWith("message: 共投放2条数据，成功1条，失败1条。 | 排产基本数量超过计划订单（编号：PO-1）"), msg);
        assertEquals(1, r.store().rows("pom_mftorder").size());
        assertEquals("B", row("mps_schedulplan_s", "id", 706).get("biztype"));
    }

    @Test
    void theOrgsDropSettingChoosesTheTargetAndItNeedsConversionRules() {
        // Org 1002 drops into prop_mftorder, for which no rule exists.
        open(5002, "P1", "P2");
        String msg = first(r.run("op drop"), "message");
        assertTrue(msg.startsWith("message: 共投放2条数据，成功0条，失败2条。 | 不存在计划订单与所选目标单相应的转换规则")
                && msg.contains("不存在排产计划与所选目标单相应的转换规则。"), msg);
        // The drop reads org 1002's setting into the page cache key entity.
        assertEquals("prop_mftorder", r.view().getPageCache().get("entity"));
    }

    @Test
    void refreshReadsPushStateOfTheSelectedRows() {
        open(5001, "P1", "P2");
        Map<String, Object> plan = row("mps_schedulplan_s", "id", 701);
        // Plan 701 is changed straight in the store; only the selected row 0 is refreshed, so row
        // 1 keeps biztype A.
        plan.put("pushqty", 15);
        plan.put("biztype", "C");
        plan.put("targetbillno", "MO-9");
        r.run("select entryentity 0");
        r.run("op refreshentry");
        assertEquals("MO-9", grid("targetbillno", 0));
        assertEquals(15, Values.toDecimal(grid("pushqty", 0)).intValue());
        assertEquals("A", grid("biztype", 1));
    }

    @Test
    void dropSettingDialogShowsTheOrgsSettingAndItsChoiceIsKept() {
        open(5002);
        // With no rows selected, dropset opens the dialog as a modal with org 1002's stored target
        // and registers the dropSetParams callback.
        assertTrue(r.run("op dropset").get(0).startsWith("opened mps_dropsetting (Modal) params {org=1002, entity=prop_mftorder} callback dropSetParams"));
        r.run("close");
        open(5001);
        assertTrue(r.run("op dropset").get(0).contains("params {org=1001, entity=pom_mftorder}"));
        // Choosing prop_mftorder and confirming puts the returned entity and org into the
        // handler's page cache.
        r.run("set targetentity \"prop_mftorder\"");
        r.run("click btnok");
        assertEquals("prop_mftorder", r.view().getPageCache().get("entity"));
        assertEquals("1001", r.view().getPageCache().get("org"));
    }

    @Test
    void traceUpOpensTheUnscheduledOrdersOfTheRows() {
        open(5001, "P1", "P2");
        // trackup lists the unscheduled orders named by the source bill ids of the rows.
        assertEquals("opened bos_list of mps_unscheduledorders (MainNewTabPage) filters [id in [801, 802]]", r.run("op trackup").get(0));
        r.run("view mps_scheduleplanhandler");
        r.run("select entryentity 1");
        // After row 1's source order number is changed to UO-9, no upstream bill is found for it.
        r.run("set sourceorderbillno#1 \"UO-9\"");
        assertEquals("tip: 当前选择的数据无上游单据。", r.run("op trackup").get(0));
        // A select with no row numbers clears the selection.
        r.run("select entryentity");
        assertEquals("tip: 请选择需要执行的数据。", r.run("op trackup").get(0));
    }

    @Test
    void traceDownOpensTheOrdersPushedFromThePlansOrTheirPlanOrders() {
        open(5001, "P1", "P2", "P3");
        r.run("op drop");
        // After the drop, trackdown opens one list for P2's own push and then one for the push
        // from P1's plan order.
        List<String> out = r.run("op trackdown");
        Object fromPlan = row("botp_billtracker", "sourceid", 702).get("targetid");
        Object fromOrder = row("botp_billtracker", "sourceid", 401).get("targetid");
        assertEquals(List.of("opened bos_list of pom_mftorder (MainNewTabPage) pks [" + fromPlan + "]",
                "opened bos_list of pom_mftorder (MainNewTabPage) pks [" + fromOrder + "]"), out);
        // P3 was not dropped, so it has no downstream bill.
        r.run("select entryentity 2");
        assertEquals(List.of("tip: 当前选择的数据无下游单据。"), r.run("op trackdown"));
    }
}
