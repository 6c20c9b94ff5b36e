/*
 * Drives the manual-scheduling page through scripted scenarios and checks both the runner's
 * printed output and the stored records. Each test starts from Chain.open(), then sends text
 * commands such as tab switches, cell edits, operations and confirm answers through Scenario.text.
 * Quantities are compared with compareTo, so a BigDecimal's scale does not affect the result.
 * Edits are typed into the child calendar view, and the test switches back to mps_manual_schedule
 * before running operations on the parent.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.mmc.mps.formplugin.Scenario;

class ManualScheduleFormPluginTest {

    /**
     * Row 0 holds SO-1 and SO-2 merged, with 150 ordered and 110 still unscheduled. The missing 40
     * is the amount planned on 24/5/9.
     */
    @Test
    void loadsMergedOrderRowsWithOneColumnPerPlanningDate() {
        Scenario s = Chain.open();
        String out = String.join("\n", s.runner.output());
        // Date columns are added at runtime, one for each planning date, and their keys are the
        // date text itself.
        assertTrue(out.contains("client entryentity columns materiel") && out.contains("24/5/9, 24/5/10, 24/5/11"), out);
        IDataModel m = s.runner.view().getModel();
        // Only two rows are expected because orders that share a merge key fold into one row.
        assertEquals(2, m.getEntryRowCount("entryentity"));
        // SO-1 and SO-2 merge; SO-4 has no source and stays out
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) m.getValue("orderqty", 0)));
        assertEquals(0, new BigDecimal("110").compareTo((BigDecimal) m.getValue("unscheduledqty", 0)));
        // 150 ordered minus 110 unscheduled leaves 40, and all of it sits in the 24/5/9 column.
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) m.getValue("24/5/9", 0)));
        assertEquals("A", m.getValue("schedustatus", 0));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) m.getValue("24/5/10", 1)));
        assertEquals("B", m.getValue("schedustatus", 1));
        // The merge key is still loaded into the grid but is hidden from the user.
        assertTrue(out.contains("hide: mergekey"), out);
    }

    @Test
    void marksDateCellsLaterThanTheDemandDate() {
        String out = String.join("\n", Chain.open().runner.output());
        // Only row 0 gets the fore colour, and only on 24/5/10 and 24/5/11, the dates after its
        // demand date. Row 1 gets none.
        assertTrue(out.contains("cellstyle = 24/5/10#0 fore #fb2323") && out.contains("cellstyle = 24/5/11#0 fore #fb2323"), out);
        assertFalse(out.contains("24/5/9#0 fore") || out.contains("#1 fore"), out);
    }

    @Test
    void tabSwitchFlushesTheLeftChildAndRefreshesTheCachedOne() {
        Scenario s = Chain.open();
        assertTrue(s.text("tab tabap datetab").contains("opened mps_manual_schedu_line (InContainer in datetab) params {openType=date}"));
        // The stored plan entries are cleared so that the refresh is visible: it reads the store
        // again instead of reusing the child's data.
        s.runner.store().rows("mps_scheduleplan_manual").get(0).put("entryentity", List.of());
        String out = s.text("tab tabap producelinetab");
        // The cached child is reused and not reopened, but its calendar grid is reloaded.
        assertFalse(out.contains("opened"), out);
        assertTrue(out.contains("mps_manual_schedule_cal.entryentity.rows = 1"), out);
        // Switching to mattab produces no output at all.
        assertEquals("", s.text("tab tabap mattab"));
    }

    @Test
    void rowDoubleClickOpensTheRowsOrders() {
        String out = Chain.open().text("dblrow entryentity 1");
        // The filter on the orders list combines row 1's merge key with the context id.
        assertTrue(out.contains("of mps_unscheduledorders") && out.contains("mergekey = '102_402_1' and (ctxid = 9001)"), out);
    }

    @Test
    void refreshAsksBeforeDroppingUnsavedChanges() {
        Scenario s = Chain.open();
        // With nothing edited, refresh runs straight away and gives no prompt.
        assertTrue(s.text("op torefresh").contains("success: 刷新成功。"));
        // Editing a calendar cell marks the workspace as changed, which makes the next refresh ask
        // first.
        s.text("view mps_manual_schedule_cal", "cell entryentity 0 24/5/9_301_show", "set 24/5/9_301_show#0 \"45\"",
                "view mps_manual_schedule");
        String out = s.text("op torefresh");
        assertTrue(out.contains("confirm [YesNo]: 存在未保存的修改"), out);
        // Answering no keeps the edit and skips the refresh.
        assertFalse(s.text("answer no").contains("刷新成功"));
        out = s.text("op torefresh", "answer yes");
        // Answering yes reloads the data, so the 24/5/9 cell goes back to 40 and the temp row's
        // rowstatus is cleared.
        assertTrue(out.contains("success: 刷新成功。") && out.contains("entryentity#0.24/5/9 = 40"), out);
        assertEquals("", Chain.temp(s).get(0).get("rowstatus"));
    }

    @Test
    void saveCarriesInsertsUpdatesAndDeletesToThePlans() {
        Scenario s = Chain.open();
        // One script inserts a plan of 20 in cell 302 and deletes the plan behind cell 301 on row
        // 0.
        s.text("select entryentity 0", "view mps_manual_schedule_cal", "set 24/5/9_302_show#0 \"20\"",
                "cell entryentity 0 24/5/9_301_show", "op deleteplan",
                "view mps_manual_schedule");
        String out = s.text("op tosave");
        assertTrue(out.contains("success: 保存成功。") && out.contains("saved mps_schedulplan_s #") && out.contains("MPS_SCHEDULPLAN_S-000001"), out);
        // Plan 701 is the one whose cell was deleted, so it has been removed from the store.
        assertNull(s.runner.store().row("mps_schedulplan_s", 701L));
        Map<String, Object> added = s.runner.store().rows("mps_schedulplan_s").get(1);
        assertEquals("C", added.get("datasource"));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) added.get("scheduleqty")));
        // The new plan's temp row records the new plan id, and its status is reset after the save.
        assertEquals(2, Chain.temp(s).size());
        Map<String, Object> entry = Chain.temp(s).get(1);
        assertEquals(added.get("id"), entry.get("planid"));
        assertEquals("", entry.get("rowstatus"));
        // The parent page cache flag is set, so the plan tab will show plans later.
        assertEquals("1", s.runner.view().getParentView().getPageCache().get("showManualSchedule"));
        // the new plan is written back to the first order of its row (SO-2), a changed one by the difference
        assertEquals("30/20", orderQty(s));
        // Changing 20 to 25 moves only the difference of 5, so 30/20 becomes 25/25.
        s.text("view mps_manual_schedule_cal", "cell entryentity 0 24/5/9_302_show", "set 24/5/9_302_show#0 \"25\"", "view mps_manual_schedule", "op tosave");
        assertEquals("25/25", orderQty(s));
    }

    @SuppressWarnings("unchecked")
    private static String orderQty(Scenario s) {
        Map<String, Object> e = ((List<Map<String, Object>>) s.runner.store().row("mps_unscheduledorders", 902L).get("entryentity")).get(0);
        return ((BigDecimal) e.get("unscheduledqty")).intValue() + "/" + ((BigDecimal) e.get("scheduledunlockqty")).intValue();
    }

    @Test
    void closePageClosesTheWorkspace() {
        // The close operation closes the whole workspace, not only this page.
        assertTrue(Chain.open().text("op closepage").contains("closed mps_scheduleworkspace"));
    }
}
