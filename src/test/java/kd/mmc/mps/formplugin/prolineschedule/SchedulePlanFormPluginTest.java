/*
 * Tests the schedule plan tab, which lists the workspace's mps_schedulplan_s plans. It covers
 * refresh, save, lock and unlock, deleting rows, import, filtered previews, pickers and closing.
 * Plans are tied to orders, so locking, unlocking and deleting also update order quantities. qty
 * reads the first entry of an order to check those updates, and most tests start from plans().
 */
package kd.mmc.mps.formplugin.prolineschedule;

import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.has;
import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.hasNo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SchedulePlanFormPluginTest {

    /** The plan tab showing the workspace's plans: row 0 PL-1 (unlocked, from SO-1), row 1 PL-2 (locked, from SO-2). */
    private static SpaceRun plans() {
        SpaceRun s = new SpaceRun();
        s.run("view mps_scheduleplanhandler", "op tofresh");
        return s;
    }

    /**
     * Reads one quantity field from the first entry of the given order record.
     */
    private static Number qty(SpaceRun s, long order, String field) {
        @SuppressWarnings("unchecked")
        Map<String, Object> e = ((List<Map<String, Object>>) s.row("mps_unscheduledorders", order).get("entryentity")).get(0);
        return (Number) e.get(field);
    }

    @Test
    void tofreshLoadsWorkspacePlansAndAsksWhenEdited() {
        SpaceRun s = new SpaceRun();
        // tofresh loads the two workspace plans. After an edit it asks first, and answering yes
        // clears the edited remark.
        List<String> out = s.run("view mps_scheduleplanhandler", "op tofresh");
        has(out, "entryentity.rows = 2");
        has(out, "entryentity#1.billno = PL-2");
        has(s.run("set remark#0 \"r\""), "entryentity#0.ismodify = true");
        has(s.run("op tofresh"), "confirm [YesNo]: 存在修改没有保存");
        has(s.run("answer yes"), "entryentity#0.remark = ");
        s.run("org 9");
        // Org 9 lacks the lock permission, so lock is refused.
        has(s.run("op lock"), "error: 当前用户没有“lock”的操作权限。");
    }

    @Test
    void tosaveSavesNewAndChangedRows() {
        SpaceRun s = plans();
        // A new row takes the current org and business type A as defaults.
        List<String> out = s.run("addrow entryentity");
        has(out, "entryentity#2.productorg = O1(#1)");
        has(out, "entryentity#2.biztype = A");
        s.run("set materiel#2 101", "set scheduleqty#2 5", "set remark#0 \"r\"");
        out = s.run("op tosave");
        has(out, "success: 保存成功。");
        // Saving gives the new row a bill number and its stored id, and clears the modify flag on
        // row 0.
        has(out, "entryentity#2.billno = MPS_SCHEDULPLAN_S-000001");
        has(out, "entryentity#0.ismodify = false");
        assertEquals("r", s.row("mps_schedulplan_s", 1101).get("remark"));
        // The added plan is tied to compute parameter 701.
        Map<String, Object> added = s.r.store().rows("mps_schedulplan_s").get(2);
        assertEquals(701L, added.get("paramid"));
        has(out, "entryentity#2.dataid = " + added.get("id"));
    }

    @Test
    void lockAndUnlockWriteBackToOrdersTab() {
        SpaceRun s = new SpaceRun();
        // The orders tab is loaded first so that lock and unlock can write lock counts back to its
        // rows.
        s.run("view mps_pendingprdctnordershd", "op getorder", "view mps_scheduleplanhandler", "op tofresh");
        has(s.run("op lock"), "tip: 请先选择需要进行锁定的数据行。");
        s.run("select entryentity 0 1");
        // With both rows selected, lock fails on the locked row 2 and unlock fails on the unlocked
        // row 1. Rows are given by 1-based position.
        has(s.run("op lock"), "error: 执行失败，排产计划明细第[2]行数据的业务状态不为”未锁定“。");
        has(s.run("op unlock"), "error: 执行失败，排产计划明细第[1]行数据的业务状态不为”已锁定“。");
        s.run("select entryentity 0");
        // Locking PL-1 sets type B and lock count 30 on orders row 1, and moves SO-1's
        // scheduled-unlocked amount to 0.
        List<String> out = s.run("op lock");
        has(out, "success: 锁定成功。");
        has(out, "entryentity#0.biztype = B");
        has(out, "mps_pendingprdctnordershd.orderentry#1.locknum = 30");
        assertEquals(Boolean.TRUE, s.row("mps_schedulplan_s", 1101).get("lock"));
        assertEquals(0, qty(s, 901, "scheduledunlockqty").intValue());
        s.run("select entryentity 1");
        // Unlocking PL-2 clears the lock count on orders row 2, restores 20 scheduled-unlocked on
        // SO-2, and sets type A again.
        out = s.run("op unlock");
        has(out, "success: 解锁成功。");
        has(out, "mps_pendingprdctnordershd.orderentry#2.locknum = 0");
        assertEquals(20, qty(s, 902, "scheduledunlockqty").intValue());
        assertEquals("A", s.row("mps_schedulplan_s", 1102).get("biztype"));
    }

    @Test
    void deleterowDeletesUnlockedPlansOnly() {
        SpaceRun s = plans();
        has(s.run("op deleterow"), "tip: 请选择需要删除的数据行。");
        s.run("select entryentity 0 1");
        List<String> out = s.run("op deleterow");
        // Of the two selected rows, only the unlocked PL-1 is deleted. The locked PL-2 is listed
        // as a failure in the message.
        has(out, "confirm [OK]: 本次删除成功1行数据，失败1行。 | 单据编码：PL-2，不能删除已锁定数据。");
        has(out, "deleted mps_schedulplan_s #1101");
        has(out, "entryentity.rows = 1");
        // Deleting PL-1 returns its amount to SO-1, so 100 is unscheduled and 0 is
        // scheduled-unlocked.
        assertEquals(100, qty(s, 901, "unscheduledqty").intValue());
        assertEquals(0, qty(s, 901, "scheduledunlockqty").intValue());
    }

    @Test
    void importTagsPlansAndShowsThem() {
        SpaceRun s = plans();
        // Import opens the standard import start form modally, with the title set and the
        // key-field and type choices disabled.
        List<String> out = s.run("op importdata");
        has(out, "opened bos_importstart (Modal)");
        has(out, "title.text = 排产计划");
        has(out, "disable: keyfields, importtype");
        out = s.run("import bos_importstart src/test/resources/prolineschedule/space-import.json");
        // Two imported plans join the two existing ones, so the grid shows four rows.
        has(out, "import mps_schedulplan_s: 2 saved");
        has(out, "entryentity.rows = 4");
        has(out, "entryentity#3.billno = IMP-1");
        Map<String, Object> imported = s.r.store().rows("mps_schedulplan_s").get(2);
        // Imported plans get data source B, the page id as exportid, and a merge key built from
        // material and unit.
        assertEquals("B", imported.get("datasource"));
        assertEquals(s.r.view().getPageId(), imported.get("exportid"));
        assertEquals("101_11", imported.get("mergekey"));
    }

    @Test
    void previewsFollowUserFilterAndWorkspace() {
        SpaceRun s = plans();
        // The user filter on M2 is saved, so getallplan keeps IMP-2 and leaves out IMP-1.
        s.run("op importdata", "import bos_importstart src/test/resources/prolineschedule/space-import.json", "op filterset");
        s.run("custom filtergridap filter {\"filterRow\":[{\"fieldName\":\"materiel.number\",\"compareType\":\"67\",\"value\":[{\"value\":\"M2\"}]}]}");
        s.run("op save");
        has(s.run("op getallplan"), "entryentity.rows = 3");
        List<String> out = s.run("show");
        has(out, "entryentity#2.billno = IMP-2");
        hasNo(out, "IMP-1");
        s.run("set remark#0 \"r\"");
        // displayplan asks about unsaved edits. Answering no hides the extra plans, leaving the
        // two workspace plans.
        has(s.run("op displayplan"), "confirm [YesNo]: 显示/隐藏排产计划将会丢失这次修改内容，是否保存？");
        has(s.run("answer no"), "entryentity.rows = 2");
        hasNo(s.run("show"), "IMP-2");
    }

    @Test
    void getallplanWithoutComputeParameterShowsTheWorkspacePlans() {
        SpaceRun s = new SpaceRun();
        // With no compute parameter stored, getallplan must still show the workspace's own plans
        // without an exception.
        s.r.store().rows("mps_proplanparamset").clear();
        s.run("view mps_scheduleplanhandler");
        List<String> out = s.run("op getallplan");
        hasNo(out, "exception");
        has(out, "entryentity.rows = 2");
    }

    @Test
    void pickersFollowMaterial() {
        SpaceRun s = plans();
        s.run("addrow entryentity");
        // The unit picker needs a material first, then offers that material's units. A new row may
        // pick either line, while row 1 only offers L1.
        has(s.run("f7 unit#2"), "error: 请先录入物料。");
        s.run("set materiel#2 101");
        has(s.run("f7 unit#2"), "[id in [11, 12]]: PCS(#11), BOX(#12)");
        has(s.run("f7 scheduleline#2"), "[id in [201, 202]]: L1(#201), L2(#202)");
        has(s.run("f7 scheduleline#1"), "[id in [201]]: L1(#201)");
    }

    @Test
    void closepageAsksToLeaveWorkspace() {
        SpaceRun s = plans();
        // Closing the plan tab asks, then closes the whole workspace, leaving no current view.
        has(s.run("op closepage"), "confirm [YesNo]: 是否确认退出？");
        has(s.run("answer yes"), "closed mps_productlineschedule");
        assertNull(s.r.view());
    }
}
