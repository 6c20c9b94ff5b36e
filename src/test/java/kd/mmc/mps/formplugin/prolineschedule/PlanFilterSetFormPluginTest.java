/*
 * Tests the per-user plan filter form opened from the plan tab. A filter is saved with the current
 * user attached. When the form opens again, it loads that user's record by primary key and shows
 * the saved condition.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import static kd.mmc.mps.formplugin.prolineschedule.SpaceRun.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlanFilterSetFormPluginTest {
    /**
     * Filters material number with compare type 67 on the value M2.
     */
    private static final String FILTER = "{\"filterRow\":[{\"fieldName\":\"materiel.number\",\"compareType\":\"67\",\"value\":[{\"value\":\"M2\"}]}]}";

    @Test
    void saveKeepsUsersFilterAndReopenShowsIt() {
        SpaceRun s = new SpaceRun();
        // The form shows the current user when it opens.
        has(s.run("view mps_scheduleplanhandler", "op filterset"), "user = U1(#1)");
        s.run("custom filtergridap filter " + FILTER);
        List<String> out = s.run("op save");
        has(out, "success: 过滤条件保存成功。");
        has(out, "closed mps_planfilterset");
        Map<String, Object> saved = s.r.store().rows("mps_planfilterset").get(0);
        // The saved record's user field points to user 1.
        assertEquals(1L, ((Map<?, ?>) saved.get("user")).get("id"));
        out = s.run("op filterset");
        has(out, "opened mps_planfilterset pk=" + saved.get("id"));
        // The JSON keys come back in a different order, so only a prefix of the condition is
        // compared.
        has(out, "filtergridap.condition = {\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"materiel.number\"");
    }
}
