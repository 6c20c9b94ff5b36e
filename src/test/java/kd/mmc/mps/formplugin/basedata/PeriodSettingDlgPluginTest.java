/*
 * Drives the mps_periodsettingdlg dialog through Scenario commands against basedata/data.json:
 * loading a user's saved end columns, the end column choices per row, saving, cancelling and
 * reset.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenario;

class PeriodSettingDlgPluginTest {
    private final Scenario s = new Scenario("basedata/data.json");

    @Test
    void loadsSavedEndColumnsInLockedLayout() {
        // User 1002 has a saved record, so the dialog opens with periodtype and startcol disabled
        // and shows that record's end columns.
        List<String> out = s.run("user 1002", "open mps_periodsettingdlg");
        assertTrue(out.contains("disable: periodtype, startcol") && out.contains("hide: pagepanel"));
        assertTrue(out.contains("mps_periodsettingentry#0.endcol = D182") && out.contains("mps_periodsettingentry#1.endcol = W20")
                && out.contains("mps_periodsettingentry#2.endcol = M12"));
    }

    @Test
    void offersEndColumnsOfClickedRow() {
        List<String> out = s.run("open mps_periodsettingdlg", "row mps_periodsettingentry 2");
        // Row 2 offers the 23 end columns M2 to M24.
        assertTrue(out.contains("endcol.items = M2..M24 (23)"));
    }

    @Test
    void savesNewRecordForUserAndCloses() {
        // User 1001 has no record, so the save creates one whose saved line ends with PS_1001;
        // reopening reads D30 back.
        List<String> out = s.run("user 1001", "open mps_periodsettingdlg", "set endcol#0 \"D30\"", "click btnok");
        assertTrue(out.contains("success: 保存成功") && out.contains("closed mps_periodsettingdlg"));
        s.run("open mps_periodsettingdlg");
        assertEquals("D30", s.value("endcol", 0));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved mps_periodsettingdlg") && l.endsWith("PS_1001")));
    }

    @Test
    void cancelClosesWithoutSaving() {
        List<String> out = s.run("user 1002", "open mps_periodsettingdlg", "set endcol#1 \"W9\"", "click btncancel");
        assertTrue(out.contains("closed mps_periodsettingdlg") && out.stream().noneMatch(l -> l.startsWith("saved")));
    }

    @Test
    void resetRestoresDefaultsOnlyAfterYes() {
        s.run("user 1002", "open mps_periodsettingdlg");
        // Answering no saves nothing; answering yes saves record 5 with row 1's end column
        // restored to W52.
        List<String> out = s.run("op reset", "answer no");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("saved")));
        out = s.run("op reset", "answer yes");
        assertTrue(out.contains("success: 已恢复出厂设置") && out.contains("saved mps_periodsettingdlg #5 PS_1002"));
        assertEquals("W52", s.runner.store().load("mps_periodsettingdlg", 5L).getDynamicObjectCollection("mps_periodsettingentry").get(1).getString("endcol"));
    }
}
