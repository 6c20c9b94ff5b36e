/*
 * Drives the pending-orders tab of the scheduling workspace with text commands to a Runner, then
 * checks the printed lines, the stored rows and the page cache values that result. Most tests
 * start from fetched(), which builds a SpaceRun and runs getorder, so grid rows 0, 1 and 2 are
 * SO-3, SO-1 and SO-2 in that order. Each test chains its edits, selections and operations on one
 * Runner, so a later step sees what an earlier one saved, for example a line that tosave stored
 * before splitline runs.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.has;
import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.hasNo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Runner;

class UnScheduleOrderFormPluginTest {

    /** The orders tab after a fetch: rows 0 SO-3 (hand-entered), 1 SO-1 (M1), 2 SO-2 (M2, 20 locked). */
    private static SpaceRun fetched() {
        SpaceRun s = new SpaceRun();
        // The view command picks the form that the following op runs on, so the orders view must
        // be current before getorder.
        s.run("view mps_pendingprdctnordershd", "op getorder");
        return s;
    }

    /**
     * The cast is unchecked because the store keeps entry rows as a list of maps; get(0) throws if
     * the order has no entry rows.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> entry(SpaceRun s, long order) {
        return ((List<Map<String, Object>>) s.row("mps_unscheduledorders", order).get("entryentity")).get(0);
    }

    @Test
    void getorderFetchesTheRunsOrdersAndHandEnteredOnesOfTheOrg() {
        SpaceRun s = new SpaceRun();
        List<String> out = s.run("view mps_pendingprdctnordershd", "op getorder");
        has(out, "success: 获取成功。");
        has(out, "enable: adjusttab");
        has(out, "orderentry.rows = 3");
        has(out, "orderentry#0.billno = SO-3");
        has(out, "orderentry#2.billno = SO-2");
        // The ctxid that the fetch wrote on order 901 must equal the ctxid in the workspace cache,
        // while order 904, which is not among the three fetched rows, gets none.
        Object ctx = s.row("mps_unscheduledorders", 901).get("ctxid");
        s.run("view mps_productlineschedule");
        assertEquals(String.valueOf(ctx), s.r.view().getPageCache().get("ctxid"));
        assertNull(s.row("mps_unscheduledorders", 904).get("ctxid"));
        s.run("view mps_pendingprdctnordershd");
        // show lists the model context, where the fetch has turned on server-side filtering and
        // sorting for the entry grid.
        has(s.run("show"), "context MODEL_BOSENTRYSERVERFILTERSORT = true");
    }

    @Test
    void getorderWithoutSavedParameterFails() {
        // The workspace is built by hand with no user, no org and no cache computparamid step, so
        // getorder finds no compute parameter and reports it as an exception.
        Runner r = new Runner();
        r.run("data src/test/resources/prolineschedule/space.json");
        r.run("open mps_productlineschedule");
        r.run("view mps_pendingprdctnordershd");
        has(r.run("op getorder"), "exception: 没有找到排产运算参数");
    }

    @Test
    void everyOperationNeedsPermission() {
        SpaceRun s = fetched();
        // Under org 9 the user has no tofresh right, so the operation is refused with a permission
        // error.
        s.run("org 9");
        has(s.run("op tofresh"), "error: 当前用户没有“tofresh”的操作权限。");
    }

    @Test
    void splitlineGivesAppointedOrRuleLine() {
        SpaceRun s = fetched();
        // With nothing selected, the operation only asks for a row.
        has(s.run("op splitline"), "tip: 请选择数据行。");
        // Setting a line on row 1 without saving marks the row as modified, and splitline refuses
        // modified rows until tosave has run.
        s.run("set appointline#1 202", "select orderentry 1 2");
        has(s.run("op splitline"), "error: 选中数据存在未保存的修改，请先保存。");
        s.run("op tosave", "select orderentry 1 2");
        List<String> out = s.run("op splitline");
        has(out, "success: 分线成功。");
        // The grid then holds only the two split rows: SO-1 first, with its appointed L2, and SO-2
        // with L1 taken from the rule.
        has(out, "orderentry#0.calcline = L2(#202)");
        has(out, "orderentry#1.calcline = L1(#201)");
        has(out, "orderentry.rows = 2");
    }

    @Test
    void productedMakesPlansAndShowsThemInPlanTab() {
        SpaceRun s = fetched();
        s.run("select orderentry 0 1");
        // Before any split, SO-3 and SO-1 have no calculated line, so scheduling fails and names
        // both of them.
        has(s.run("op producted"), "error: 排产失败，待排产订单[SO-3,SO-1]生产线不存在。");
        // After the split, rows 0 and 1 are the two split orders, and both now have a line.
        s.run("select orderentry 1 2", "op splitline", "select orderentry 0 1");
        List<String> out = s.run("op producted");
        has(out, "success: 排产成功。");
        has(out, "tabap.active = tabpageap5");
        has(out, "mps_scheduleplanhandler.entryentity.rows = 2");
        has(out, "mps_scheduleplanhandler.entryentity#0.scheduleqty = 70");
        // Order 901 ends up fully scheduled: unscheduled is 0, 100 is scheduled but unlocked, and
        // the status is C.
        Map<String, Object> e = entry(s, 901);
        assertEquals(0, new BigDecimal(String.valueOf(e.get("unscheduledqty"))).signum());
        assertEquals(100, new BigDecimal(String.valueOf(e.get("scheduledunlockqty"))).intValue());
        assertEquals("C", s.row("mps_unscheduledorders", 901).get("schedustatus"));
        s.run("view mps_productlineschedule");
        // The workspace cache holds the id of the calculation log written by the run, followed by
        // a comma; that log is the third row of mrp_caculate_log.
        assertEquals(s.r.store().rows("mrp_caculate_log").get(2).get("id") + ",", s.r.view().getPageCache().get("productCalcno"));
        // a plan of the run finds its order when locked
        has(s.run("view mps_scheduleplanhandler", "select entryentity 0", "op lock"), "mps_pendingprdctnordershd.orderentry#0.locknum = 70");
        // Once row 0 has been scheduled and locked, it no longer meets the scheduling condition,
        // so a second producted is refused.
        s.run("view mps_pendingprdctnordershd", "select orderentry 0");
        has(s.run("op producted"), "不满足排产条件");
    }

    @Test
    void editsMarkRowsAndAssignedQuantityIsChecked() {
        SpaceRun s = fetched();
        // Any edit on a row sets its ismodify flag.
        has(s.run("set describe#1 \"急\""), "orderentry#1.ismodify = true");
        // SO-1's assigned quantity must lie between what is already scheduled, locked or pushed
        // and the order quantity. 120 is above the order quantity and 20 is below the committed
        // sum. 90 is accepted and leaves 60 unscheduled, so 30 is already committed.
        has(s.run("set assaginedqty#1 120"), "tip: 单据编号：SO-1，分配数量之和不可大于订单数量。");
        has(s.run("set assaginedqty#1 20"), "tip: 单据编号：SO-1，分配数量不可小于已排未锁数量、锁定数量、投放数量之和。");
        List<String> out = s.run("set assaginedqty#1 90");
        has(out, "orderentry#1.unscheduledqty = 60");
        hasNo(out, "tip:");
        s.run("show");
        has(s.r.output(), "orderentry#1.assaginedqty = 90");
    }

    @Test
    void tosaveChecksWindowLineAndWorkday() {
        SpaceRun s = fetched();
        s.run("set appointline#1 202", "set appointschedudate#1 \"2024-06-04\"", "set appointline#2 202", "set appointschedudate#0 \"2024-06-08\"");
        List<String> out = s.run("op tosave");
        has(out, "单据编号：SO-1，指定生产线对应的指定排产日期不是工作日。");
        has(out, "单据编号:SO-2，指定生产线匹配排产规则失败；");
        has(out, "单据编号:SO-3，指定排产日期未在排产周期内。");
        s.run("set appointline#2 201", "set appointschedudate#1 \"2024-06-05\"", "set appointschedudate#0 \"2024-06-05\"");
        has(s.run("op tosave"), "success: 保存成功。");
        assertEquals(202L, ((Map<?, ?>) entry(s, 901).get("appointline")).get("id"));
    }

    @Test
    void tosaveWithAOneDayPlanWindowKeepsTheDateToTheStartDay() {
        SpaceRun s = fetched();
        // Plan days of parameter 701 are cut to 1 directly in the store. 2024-06-05 is then
        // rejected and 2024-06-03 accepted, so the one-day window is 2024-06-03.
        s.row("mps_proplanparamset", 701).put("plandays", 1);
        s.run("set appointline#1 202", "set appointschedudate#1 \"2024-06-05\"");
        has(s.run("op tosave"), "单据编号:SO-1，指定排产日期未在排产周期内。");
        s.run("set appointschedudate#1 \"2024-06-03\"");
        has(s.run("op tosave"), "success: 保存成功。");
    }

    @Test
    void tosaveTakesWorkdaysFromSavedCalendar() {
        SpaceRun s = fetched();
        // Row 5 of the calendar tab is marked as a non-working day and saved, which makes
        // 2024-06-05 fail the workday check on the orders tab.
        s.run("view mps_productlineschedule", "tab tabap tabpageap3", "view mps_productandcal", "set isworkday#5 false", "op tosave");
        s.run("view mps_pendingprdctnordershd", "set appointline#1 202", "set appointschedudate#1 \"2024-06-05\"");
        has(s.run("op tosave"), "指定生产线对应的指定排产日期不是工作日");
        s.run("set appointschedudate#1 \"2024-06-03\"");
        has(s.run("op tosave"), "success: 保存成功。");
    }

    @Test
    void addentryrowSplitsAnOrderIntoANewEntry() {
        SpaceRun s = fetched();
        // addentryrow needs exactly one selected row.
        has(s.run("op addentryrow"), "tip: 请选择一行数据作为单头。");
        s.run("select orderentry 1 2");
        has(s.run("op addentryrow"), "tip: 只能选择一行数据作为单头。");
        s.run("select orderentry 1");
        List<String> out = s.run("op addentryrow");
        // The copy of SO-1 is appended as row 2 and marked as modified.
        has(out, "orderentry#2.billno = SO-1");
        has(out, "orderentry#2.ismodify = true");
        // Splitting SO-1 into 60 and 40 and saving writes a second entry with seq 2 on order 901,
        // and grid row 2 picks up the new entry id.
        s.run("set assaginedqty#1 60", "set assaginedqty#2 40", "op tosave");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) s.row("mps_unscheduledorders", 901).get("entryentity");
        assertEquals(2, rows.size());
        assertEquals(2L, ((Number) rows.get(1).get("seq")).longValue());
        s.run("show");
        has(s.r.output(), "orderentry#2.entryid = " + rows.get(1).get("id"));
    }

    @Test
    void deleterowKeepsEntriesWithScheduledQuantity() {
        SpaceRun s = fetched();
        s.run("select orderentry 2");
        // SO-2 is grid row 2, reported as row 3 in the message, and it has 20 locked, so it cannot
        // be deleted.
        has(s.run("op deleterow"), "error: 待排产订单第[3]行,已排未锁数量、锁定数量、投放数量任一大于0时，不允许删除。");
        s.run("select orderentry 0");
        // SO-3 has nothing committed, so deleting it empties the entry list of stored order 903.
        List<String> out = s.run("op deleterow");
        has(out, "success: 删除成功。");
        has(out, "orderentry.rows = 2");
        assertEquals(List.of(), s.row("mps_unscheduledorders", 903).get("entryentity"));
    }

    @Test
    void clearlineAndTofreshAndLinePicker() {
        SpaceRun s = fetched();
        has(s.run("f7 appointline#1"), "[id in [201, 202]]: L1(#201), L2(#202)");
        has(s.run("f7 appointline#2"), "[id in [201]]: L1(#201)");
        s.run("set appointline#1 202", "op tosave", "select orderentry 1");
        // clearline empties the appointed line in the grid and in the stored entry.
        List<String> out = s.run("op clearline");
        has(out, "success: 清空生产线成功。");
        has(out, "orderentry#1.appointline = null");
        assertNull(entry(s, 901).get("appointline"));
        s.run("set describe#1 \"x\"");
        // An unsaved edit makes tofresh ask for confirmation, and answering yes reloads the grid,
        // which drops the edited describe.
        has(s.run("op tofresh"), "confirm [YesNo]: 存在修改没有保存");
        has(s.run("answer yes"), "orderentry#1.describe = ");
    }
}
