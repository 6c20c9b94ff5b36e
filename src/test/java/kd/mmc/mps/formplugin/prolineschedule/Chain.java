package kd.mmc.mps.formplugin.prolineschedule;

import java.util.List;
import java.util.Map;

import kd.mmc.mps.formplugin.Scenario;

/** Opens the manual scheduling workbench as the scheduling workspace would, over the area's data. */
final class Chain {
    private Chain() {
    }

    /** The order form inside a workspace that holds run 9001 and parameter 500, with the line tree and line 201's calendar. */
    static Scenario open() {
        Scenario s = new Scenario("prolineschedule/manual.json");
        s.run("user 1002", "open mps_scheduleworkspace", "cache ctxid 9001", "cache computparamid 500",
                "open mps_manual_schedule in=mps_scheduleworkspace paramIdStr=\"500\"");
        return s;
    }

    /** The entries of the temporary plan document. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> temp(Scenario s) {
        return (List<Map<String, Object>>) s.runner.store().rows("mps_scheduleplan_manual").get(0).get("entryentity");
    }
}
