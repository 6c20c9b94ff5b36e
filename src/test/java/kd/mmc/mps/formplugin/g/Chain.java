package kd.mmc.mps.formplugin.g;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Runner;

/** Opens the manual scheduling workbench as the scheduling workspace would, over the area's data. */
final class Chain {
    private Chain() {
    }

    /** The order form inside a workspace that holds run 9001 and parameter 500, with the line tree and line 201's calendar. */
    static Runner open() {
        Runner r = new Runner();
        run(r, "data src/test/resources/g/manual.json", "user 1002", "open mps_scheduleworkspace", "cache ctxid 9001",
                "cache computparamid 500", "open mps_manual_schedule in=mps_scheduleworkspace paramIdStr=\"500\"");
        return r;
    }

    /** Runs the commands and gives what they printed, one line each. */
    static String run(Runner r, String... commands) {
        List<String> out = new ArrayList<>();
        for (String c : commands) {
            out.addAll(r.run(c));
        }
        return String.join("\n", out);
    }

    /** The entries of the temporary plan document. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> temp(Runner r) {
        return (List<Map<String, Object>>) r.store().rows("mps_scheduleplan_manual").get(0).get("entryentity");
    }
}
