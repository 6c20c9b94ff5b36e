/*
 * Tests the line schedule rule tab. In the workspace, edits go to copies of rules in
 * mps_prolineruleset; each copy is keyed by baseid and paramid, and each copy entry points back
 * through baseentryid. The checks cover search and refresh prompts when rows are modified, which
 * fields count as edits, the unit picker, saving and reloading copies, copy entries with no base
 * entry, and deleting copies on close.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.has;
import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.hasNo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProductLineScheduleRuleFormPluginTest {

    /** The rule tab: rows 0-1 rule 601 on L1 (M1, M2), row 2 rule 602 on L2 (M1). */
    private static SpaceRun rules() {
        SpaceRun s = new SpaceRun();
        s.run("tab tabap tabpageap2", "view mps_pdctlineschedulerule");
        return s;
    }

    @Test
    void searchAndRefreshAskBeforeDroppingEdits() {
        SpaceRun s = rules();
        // A search filters the grid and gives no prompt while nothing is modified.
        has(s.run("search filtercontainerap prolinenum.id = 202"), "entryentity.rows = 1");
        has(s.run("set beat#0 4"), "entryentity#0.ismodif = true");
        // With a modified row, both search and refresh ask first. Answering ok or yes reloads, so
        // beat returns to 2.
        has(s.run("search filtercontainerap prolinenum.id = 201"), "confirm [OKCancel]: 存在修改没有保存，查询数据会丢失这次修改内容，是否继续？");
        has(s.run("answer ok"), "entryentity.rows = 2");
        s.run("set beat#0 4");
        has(s.run("op tofresh"), "confirm [YesNo]: 存在修改没有保存，刷新会丢失这次修改内容，是否继续？");
        has(s.run("answer yes"), "entryentity#0.beat = 2");
    }

    @Test
    void onlyTrackedFieldsMarkRowsAndUnitPickerFollowsMaterial() {
        SpaceRun s = rules();
        // Only some fields set ismodif: proname does not, dayoutput does.
        hasNo(s.run("set proname#0 \"x\""), "ismodif");
        has(s.run("set dayoutput#0 90"), "entryentity#0.ismodif = true");
        // The unit picker offers only the units of the row's material: row 0 has M1 and row 1 has
        // M2.
        has(s.run("f7 prounit#0"), "[id in [11, 12]]: PCS(#11), BOX(#12)");
        has(s.run("f7 prounit#1"), "[id in [11]]: PCS(#11)");
    }

    @Test
    void tosaveKeepsWorkspaceCopiesAndReloadShowsThem() {
        SpaceRun s = rules();
        // The first save of a changed rule creates a copy tied to rule 602 and parameter 701, then
        // marks the grid row as a copy with the copy's id.
        s.run("set dayoutput#2 150");
        List<String> out = s.run("op tosave");
        has(out, "success: 保存成功。");
        List<Map<String, Object>> copies = s.r.store().rows("mps_prolineruleset");
        // Two copies are expected, because rule 601 also gets a copy on this save.
        assertEquals(2, copies.size());
        Map<String, Object> copy = copies.stream().filter(c -> Long.valueOf(602).equals(c.get("baseid"))).findFirst().get();
        assertEquals(701L, copy.get("paramid"));
        @SuppressWarnings("unchecked")
        Map<String, Object> entry = ((List<Map<String, Object>>) copy.get("m_entryentity")).get(0);
        // The copy entry keeps its base entry id 6021, which ties it back to the rule's entry.
        assertEquals(6021L, entry.get("baseentryid"));
        assertEquals(150, ((Number) entry.get("dayoutput")).intValue());
        has(out, "entryentity#2.dataid = " + copy.get("id"));
        has(out, "entryentity#2.iscopy = true");
        // A second save updates the existing copy instead of adding a third one.
        s.run("set beat#2 4", "op tosave");
        assertEquals(2, s.r.store().rows("mps_prolineruleset").size());
        // After a search reloads the grid, the edited beat comes from the copy.
        has(s.run("search filtercontainerap prolinenum.id = 202", "show"), "entryentity#0.beat = 4");
        s.run("org 9");
        has(s.run("op tosave"), "error: 当前用户没有“tosave”的操作权限。");
    }

    @Test
    void copyWithMoreRowsThanItsRuleShowsThemAll() {
        SpaceRun s = rules();
        // A copy entry whose baseentryid is -1 has no matching rule entry.
        s.r.store().rows("mps_prolineruleset").add(Map.of("id", 1602L, "baseid", 602L, "paramid", 701L, "prolinenum", Map.of("id", 202L),
                "status", "A", "enable", "1", "m_entryentity", List.of(
                        Map.of("id", 16021L, "baseentryid", 6021L, "pronum", Map.of("id", 101L), "beat", 2),
                        Map.of("id", 16022L, "baseentryid", -1L, "pronum", Map.of("id", 102L), "beat", 5))));
        List<String> out = s.run("op tofresh");
        // That extra entry is appended as a fourth row, carrying the copy entry's own id.
        has(out, "entryentity.rows = 4");
        has(out, "entryentity#3.entryid = 16022");
    }

    @Test
    void rowAddedToACopyIsAddedOnce() {
        SpaceRun s = rules();
        s.run("op tosave");
        Map<String, Object> copy = s.r.store().rows("mps_prolineruleset").stream().filter(c -> Long.valueOf(602).equals(c.get("baseid"))).findFirst().get();
        // A row added to a copy has entryid -1. Saving twice must not add it a second time.
        s.run("addrow entryentity", "set dataid#3 " + copy.get("id"), "set entryid#3 -1", "set iscopy#3 true", "set beat#3 5", "op tosave", "op tosave");
        copy = s.row("mps_prolineruleset", (Long) copy.get("id"));
        // The copy ends with two entries, its original one and the added row.
        assertEquals(2, ((List<?>) copy.get("m_entryentity")).size());
        hasNo(s.run("op tofresh"), "exception");
    }

    @Test
    void closingWorkspaceDeletesCopies() {
        SpaceRun s = rules();
        // Closing asks first. Answering yes closes the tab and deletes every copy.
        s.run("op tosave", "op closepage");
        List<String> out = s.run("answer yes");
        has(out, "closed mps_pdctlineschedulerule");
        has(out, "deleted mps_prolineruleset");
        assertEquals(0, s.r.store().rows("mps_prolineruleset").size());
    }
}
