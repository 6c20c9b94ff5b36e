package kd.mmc.mps.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import host.Runner;

/** The scheduling workspace opened on the shared test data, with compute parameter 701 saved. */
final class SpaceRun {
    final Runner r = new Runner();

    SpaceRun() {
        r.run("data src/test/resources/prolineschedule/space.json");
        r.run("user 1");
        r.run("org 1");
        r.run("open mps_productlineschedule");
        r.run("cache computparamid 701");
        r.run("op showtab");
    }

    /** Runs the commands, one a line, and returns what the last one printed. */
    List<String> run(String... commands) {
        List<String> out = null;
        for (String c : commands) {
            out = r.run(c);
        }
        return out;
    }

    Map<String, Object> row(String entity, long id) {
        return r.store().row(entity, id);
    }

    static void has(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(l -> l.contains(text)), () -> "no line with \"" + text + "\" in " + out);
    }

    static void hasNo(List<String> out, String text) {
        assertTrue(out.stream().noneMatch(l -> l.contains(text)), () -> "a line with \"" + text + "\" in " + out);
    }
}
