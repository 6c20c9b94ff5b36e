/*
 * Drives the scheduling forms through a command-driven Runner and checks printed lines, dialog
 * return data and stored rows. Before each test, setUp builds a new Runner, loads
 * src/test/resources/schedule/schedule.json and sets user 1 and org 100. Form parameters that are
 * objects go in as quoted Base64 strings built by b64, and returned() decodes a dialog's return
 * data the same way. After each operation, the field, units and entry helpers read rows straight
 * from the store to check what was saved.
 */
package kd.mmc.mps.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;
import host.Values;
import host.View;
import kd.bos.dataentity.serialization.SerializationUtils;

class ScheduleFormsTest {
    private Runner r;

    @BeforeEach
    void setUp() {
        r = new Runner();
        r.run("data src/test/resources/schedule/schedule.json");
        r.run("user 1");
        r.run("org 100");
    }

    /**
     * Quotes the Base64 text the same way plain arguments such as org="100" are quoted, so it
     * passes as one argument value; the calc-sort test also compares return data against this
     * quoted form.
     */
    private static String b64(Object o) {
        return "\"" + SerializationUtils.serializeToBase64(o) + "\"";
    }

    /**
     * Reads one field of a stored row by entity and id, so checks see what an operation persisted
     * rather than what a form shows.
     */
    private Object field(String entity, long id, String field) {
        return r.store().row(entity, id).get(field);
    }

    /**
     * Lists one field of each entry row of a schedule plan, in entry order, each shown through
     * Values.show; for example, sequences 4 and 5 give "[4, 5]".
     */
    private String units(long planId, String field) {
        List<String> list = new ArrayList<>();
        for (Object o : (List<?>) field("mps_scheduleplan", planId, "entryentity")) {
            list.add(Values.show(((Map<?, ?>) o).get(field)));
        }
        return list.toString();
    }

    /**
     * Decodes the current view's return data, which the dialogs hand back as a Base64-serialized
     * map; tests check for null before calling it.
     */
    private Map<?, ?> returned() {
        return SerializationUtils.deSerializeFromBase64((String) r.view().getReturnData());
    }

    @Test
    void calcLogHidesButtonsByModeAndOpensLinkedLists() {
        assertTrue(r.run("open mps_caculatelog pk=5001").contains("hide: viewdetail, viewresulut"));
        assertTrue(r.run("open mps_caculatelog pk=5002").contains("hide: viewresulut"));
        // Runs on log 5002, the last form opened; expects a list in a new main tab with the single
        // pk 0 and a "no related data found" caption.
        assertTrue(r.run("click viewdetail").contains("opened bos_list of mps_schedulecalcdetail (MainNewTabPage) pks [0] \"未找到关联数据\""));
        List<String> out = r.run("open mps_caculatelog pk=5003");
        assertTrue(out.stream().noneMatch(s -> s.startsWith("hide")));
        // On log 5003, no button is hidden, and viewresulut lists schedule plans 2001 and 2002.
        assertTrue(r.run("click viewresulut").contains("list mps_scheduleplan where [id in [2001, 2002]]: SP-1(#2001), SP-2(#2002)"));
    }

    @Test
    void appointLimitsCentresToOrgAndReturnsChoice() {
        r.run("open mps_scheduleappoint org=\"100\"");
        // Expects exactly WC1, WC2 and WCT (ids 501, 502, 504) in the work-centre picker of the
        // org 100 dialog.
        assertTrue(r.run("f7 workcentre").get(0).endsWith("WC1(#501), WC2(#502), WCT(#504)"));
        // With both work centre and date empty, the change op only shows a tip that they cannot
        // both be empty and sets no return data.
        assertTrue(r.run("op change").contains("tip: 指定工作中心和指定生产日期不能同时为空。"));
        assertNull(r.view().getReturnData());
        r.run("set workcentre 501");
        r.run("op change");
        // Only the filled field comes back: a map whose workcenter key holds 501 as a Long.
        assertEquals(Map.of("workcenter", 501L), returned());
        r.run("set date \"2025-03-10\"");
        r.run("op change");
        // After a date is also set, the returned map carries it under date; only that key is
        // checked here.
        assertEquals("2025-03-10", Values.show(returned().get("date")));
    }

    @Test
    void calcSortPresetsSchemeThenRenumbersAndTimesUnits() {
        // orgIds is passed as a serialized HashSet and idList as a serialized ArrayList.
        String orgs = b64(new HashSet<>(List.of(100L)));
        // The first open passes an empty idList, so clicking calc must raise "no data to
        // calculate".
        r.run("open mps_schedulecalcsort orgIds=" + orgs + " idList=" + b64(new ArrayList<Long>()) + " isCalcLock=false");
        // On open, plangram already holds PS1 (#701), while its picker offers PS1, PS2 and PS4.
        assertEquals("PS1(#701)", Values.show(r.view().getModel().getValue("plangram")));
        assertTrue(r.run("f7 plangram").get(0).endsWith("PS1(#701), PS2(#702), PS4(#704)"));
        assertTrue(r.run("click calc").contains("exception: 没有可计算的数据。"));
        String ids = b64(new ArrayList<>(List.of(2001L, 2002L, 2003L)));
        r.run("open mps_schedulecalcsort orgIds=" + orgs + " idList=" + ids + " isCalcLock=false");
        r.run("set radiogroupfield \"1\"");
        // The dialog closes during calc, so its View is kept beforehand to read the return data,
        // which must equal the serialized idList.
        View dialog = r.view();
        List<String> out = r.run("click calc");
        assertTrue(out.containsAll(List.of("tip: 排产顺序表计算完成。", "tip: 上线时间计算完成。", "closed mps_schedulecalcsort")));
        assertEquals(ids, "\"" + dialog.getReturnData() + "\"");
        // the locked SP-2 keeps 3 and SP-1 follows it; SP-3's day is numbered again from 1
        assertEquals("[4, 5]", units(2001, "sequence"));
        assertEquals("[3]", units(2002, "sequence"));
        assertEquals("[1, 2]", units(2003, "sequence"));
        // SP-3's first unit shows as a bare date and its second as 12:00 the same day; SP-1's
        // units start at 08:00 on 2025-03-03, 8 hours apart.
        assertEquals("[2025-03-04, 2025-03-04 12:00:00]", units(2003, "ontime"));
        assertEquals("[2025-03-03 08:00:00, 2025-03-03 16:00:00]", units(2001, "ontime"));
    }

    @Test
    void makeStatusAsksReasonOnlyForOption2() {
        // The reason panel flexpanelap2 starts hidden.
        assertTrue(r.run("open mps_schedulemakestatus").contains("hide: flexpanelap2"));
        // Option 2 shows the panel and makes renturnreason must-input, so the next markstatus
        // fails the required-field check and returns nothing.
        assertTrue(r.run("set radiogroupfield \"2\"").containsAll(List.of("show: flexpanelap2", "must-input: renturnreason")));
        assertTrue(r.run("op markstatus").contains("error: 请填写必录项：renturnreason"));
        assertNull(r.view().getReturnData());
        r.run("set renturnreason \"缺料\"");
        r.run("op markstatus");
        // The radio value comes back as the string "2" together with the entered reason.
        assertEquals(Map.of("radiogroupfield", "2", "renturnreason", "缺料"), returned());
        // Back on option 1, the field is optional again, and the reason set earlier is left out of
        // the returned map.
        assertTrue(r.run("set radiogroupfield \"1\"").contains("optional: renturnreason"));
        r.run("op markstatus");
        assertEquals(Map.of("radiogroupfield", "1"), returned());
    }

    @Test
    void planChangeMovesPlansUpdatesOrdersAndLogs() {
        // Opens the change dialog for plans 2001 and 2003 in org 100 on WC1, with order entry 3101
        // passed as a serialized HashSet in manuentryid.
        List<String> out = r.run("open mps_scheduleplanchange org=\"100\" workcentre=\"501\" data=\"[2001,2003]\" manuentryid=" + b64(new HashSet<>(List.of(3101L))));
        assertTrue(out.containsAll(List.of("org = O1(#100)", "workcentre = WC1(#501)")));
        assertTrue(r.run("f7 changecentre").get(0).endsWith("WC1(#501), WC2(#502), WCT(#504)"));
        // With neither change field set, the op raises an exception, where the appoint dialog only
        // showed a tip.
        assertTrue(r.run("op change").contains("exception: 变更工作中心和排产日期不能同时为空。"));
        r.run("set changecentre 502");
        r.run("set changedate \"2025-03-10\"");
        r.run("op change");
        // Plan 2001's workcentre becomes 502, while for plan 2003 the checked field is
        // totalworkcenter, which holds 504.
        assertEquals(502L, Values.toLong(field("mps_scheduleplan", 2001, "workcentre")));
        assertEquals(504L, Values.toLong(field("mps_scheduleplan", 2003, "totalworkcenter")));
        assertEquals("2025-03-10", Values.show(field("mps_scheduleplan", 2003, "sheduledate")));
        // After the move, 2001's units are numbered 1 and 2 and 2003's continue with 3 and 4.
        assertEquals("[1, 2]", units(2001, "sequence"));
        assertEquals("[3, 4]", units(2003, "sequence"));
        // The first entry of order 3100 must carry work centre 504 and the new begin date, and
        // order-pool row 4001 the new schedule date.
        Map<?, ?> orderEntry = (Map<?, ?>) ((List<?>) field("pom_mftorder", 3100, "entryentity")).get(0);
        assertEquals(504L, Values.toLong(orderEntry.get("workcenter")));
        assertEquals("2025-03-10", Values.show(orderEntry.get("planbegintime")));
        assertEquals("2025-03-10", Values.show(field("mps_orderpoolmodel", 4001, "scheduledate")));
        List<Map<String, Object>> logs = r.store().rows("mps_operatelog");
        // Two log rows are expected for the two plans; the first names SP-1, the new date and WC2.
        assertEquals(2, logs.size());
        assertEquals("排产计划单：SP-1变更成功，变更日期到：2025-03-10，变更工作中心为：WC2。", logs.get(0).get("operatedesc"));
    }

    @Test
    void planChangeDropsPlansWhoseOrderFails() {
        // Plan 2004 comes with order entry 3999, which the expectations below treat as missing.
        r.run("open mps_scheduleplanchange org=\"100\" workcentre=\"501\" data=\"[2001,2004]\" manuentryid=" + b64(new HashSet<>(List.of(3101L, 3999L))));
        r.run("set changedate \"2025-03-11\"");
        List<String> out = r.run("op change");
        // The missing entry is reported as a message, and the dialog still closes; 2001 moves to
        // 2025-03-11, 2004 stays on 2025-03-05, and only one log row is written.
        assertTrue(out.containsAll(List.of("message: 生产工单分录3999不存在。", "closed mps_scheduleplanchange")));
        assertEquals("2025-03-11", Values.show(field("mps_scheduleplan", 2001, "sheduledate")));
        assertEquals("2025-03-05", Values.show(field("mps_scheduleplan", 2004, "sheduledate")));
        assertEquals(1, r.store().rows("mps_operatelog").size());
    }

    @Test
    void unscheduledListFetchesSplitsAndSchedules() {
        r.run("open workspace");
        r.run("list mps_unscheduledorders parent=\"workspace\"");
        // Before any compute parameter is saved from the workspace, getdata fails and asks for a
        // scheduling plan scheme to be set first.
        assertTrue(r.run("op getdata").contains("exception: 没有找到排产运算参数，请先设置排产计划方案。"));
        // Saving parameter 8001 under the same workspace parent lets the next getdata run.
        r.run("open mps_proplanparamset parent=\"workspace\" pk=8001");
        r.run("op save");
        r.run("list mps_unscheduledorders parent=\"workspace\"");
        r.run("op getdata");
        Object ctx = field("mps_unscheduledorders", 6001, "ctxid");
        // The run is for the compute parameter's org 100, whose orders get the run's context.
        assertNotNull(ctx);
        assertEquals(ctx, field("mps_unscheduledorders", 6003, "ctxid"));
        // Order 6004 must get no context id, unlike 6001 and 6003.
        assertNull(field("mps_unscheduledorders", 6004, "ctxid"));
        r.run("select billlistap 0 1 2");
        assertTrue(r.run("op branch").contains("success: 分线成功。"));
        assertEquals(501L, Values.toLong(entry(6001).get("calcline")));
        assertEquals(502L, Values.toLong(entry(6002).get("calcline")));
        assertEquals("物料没有可用的生产线排产规则。", entry(6003).get("exception"));
        r.run("select billlistap 0 1");
        // Scheduling rows 0 and 1 adds two plans, stored with dates 2025-03-06 then 2025-03-04,
        // and leaves 6002 with 0 unscheduled and 3 scheduled-unlocked.
        assertTrue(r.run("op schedelerplan").contains("success: 排产成功。"));
        List<Map<String, Object>> plans = r.store().rows("mps_schedulplan_s");
        assertEquals(2, plans.size());
        assertEquals("2025-03-06", Values.show(plans.get(0).get("scheduledate")));
        assertEquals("2025-03-04", Values.show(plans.get(1).get("scheduledate")));
        assertEquals("0", Values.show(entry(6002).get("unscheduledqty")));
        assertEquals("3", Values.show(entry(6002).get("scheduledunlockqty")));
        r.run("select billlistap 2");
        // Row 2 alone fails scheduling: a tip points to the calculation log, and the plan count
        // stays at 2.
        assertTrue(r.run("op schedelerplan").contains("tip: 排产失败，详情请查看运算日志。"));
        assertEquals(2, r.store().rows("mps_schedulplan_s").size());
    }

    /**
     * The first entry row of an unscheduled order; List.get(0) throws IndexOutOfBoundsException if
     * the order has no entries.
     */
    private Map<?, ?> entry(long orderId) {
        return (Map<?, ?>) ((List<?>) field("mps_unscheduledorders", orderId, "entryentity")).get(0);
    }

    @Test
    void importChecksNewRowsAndUnauditsOverriddenPlans() {
        // New-type import of two rows: row 2 lacks the required source bill number and is logged
        // as failed, and the other row is saved.
        List<String> out = r.run("import mps_scheduleplan_import src/test/resources/schedule/import-new.json importtype=new");
        assertTrue(out.containsAll(List.of("import log row 2: 数据行或者分录行未录入必录字段“来源单据编号”。", "import mps_scheduleplan: 1 saved, 1 rows failed")));
        // Override by sourcebillno is refused because the only offered override key is billno, so
        // no row is imported.
        out = r.run("import mps_scheduleplan_import src/test/resources/schedule/import-override.json importtype=override keyfields=sourcebillno");
        assertTrue(out.containsAll(List.of("import override keys [billno]", "import mps_scheduleplan: failed, cannot override by sourcebillno")));
        // Without keyfields, the first offered key, billno, is used; row 2 fails because
        // downstream documents block the unaudit.
        out = r.run("import mps_scheduleplan_import src/test/resources/schedule/import-override.json importtype=override");
        assertTrue(out.containsAll(List.of("import log row 2: 撤销失败:存在下游单据，不能反审核。", "import mps_scheduleplan: 1 saved, 1 rows failed")));
        // Plan 2001 ends in status A with work centre 502 and org 100, while plan 2003 ends in
        // status C with a scheduled quantity of 2.
        assertEquals("A", field("mps_scheduleplan", 2001, "billstatus"));
        assertEquals(502L, Values.toLong(field("mps_scheduleplan", 2001, "workcentre")));
        assertEquals(100L, Values.toLong(field("mps_scheduleplan", 2001, "org")));
        assertEquals("C", field("mps_scheduleplan", 2003, "billstatus"));
        assertEquals("2", Values.show(field("mps_scheduleplan", 2003, "scheduleqty")));
    }
}
