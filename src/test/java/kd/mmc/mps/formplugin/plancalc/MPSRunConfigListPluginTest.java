/*
 * Exercises the init operation of the run configuration list, which asks a yes/no question and
 * only on yes writes parameter rows into the store. One test starts from an empty store and checks
 * the four seeded rows with their audit fields. The other starts from stored rows and checks which
 * stored values survive a re-init, and that a repeated init changes nothing.
 */
package kd.mmc.mps.formplugin.plancalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Runner;

class MPSRunConfigListPluginTest {

    /**
     * Finds a stored row by its number; orElseThrow fails the test if init did not create that
     * number.
     */
    private static Map<String, Object> byNumber(Runner r, String number) {
        return r.store().rows("mps_runconfig").stream().filter(m -> number.equals(m.get("number"))).findFirst().orElseThrow();
    }

    @Test
    void initSeedsEveryParameterOnlyAfterYes() {
        Runner r = new Runner();
        r.run("data src/test/resources/plancalc/plancalc.json");
        r.run("user 1002");
        r.run("open mps_runconfig");
        r.run("op init");
        // Answering no must leave the store untouched.
        r.run("answer no");
        assertTrue(r.store().rows("mps_runconfig").isEmpty());
        r.run("op init");
        List<String> out = r.run("answer yes");
        assertTrue(out.contains("success: 初始化成功。"), out.toString());
        assertEquals(4, r.store().rows("mps_runconfig").size());
        Map<String, Object> threads = byNumber(r, "MPS_CALC_THREADS");
        assertEquals("计算并发线程数", threads.get("name"));
        assertEquals("4", threads.get("param"));
        assertEquals("INTEGER", threads.get("paramtype"));
        assertEquals("C", threads.get("status"));
        assertEquals("1", threads.get("enable"));
        // The creator is stored as a reference map whose id is the user chosen with the user
        // command.
        assertEquals(1002L, ((Map<?, ?>) threads.get("creator")).get("id"));
    }

    @Test
    void reinitKeepsParamOfSameTypeResetsOtherTypeAndAddsMissing() {
        Runner r = new Runner();
        r.run("data src/test/resources/plancalc/runconfig.json");
        r.run("open mps_runconfig");
        r.run("op init");
        r.run("answer yes");
        assertEquals(4, r.store().rows("mps_runconfig").size());
        Map<String, Object> threads = byNumber(r, "MPS_CALC_THREADS");
        // The thread count keeps its stored 8 rather than the seeded 4, the detail-log row is
        // reset to false with type BOOLEAN, and the batch-size row holds 500.
        assertEquals("8", threads.get("param"));
        assertEquals("计算并发线程数", threads.get("name"));
        Map<String, Object> log = byNumber(r, "MPS_CALC_DETAILLOG");
        assertEquals("false", log.get("param"));
        assertEquals("BOOLEAN", log.get("paramtype"));
        assertEquals("500", byNumber(r, "MPS_CALC_BATCHSIZE").get("param"));
        // a second run changes nothing: the stored type now equals the enum's
        r.run("op init");
        r.run("answer yes");
        // Still four rows after the second init, so re-running adds no duplicates.
        assertEquals(4, r.store().rows("mps_runconfig").size());
        assertEquals("8", byNumber(r, "MPS_CALC_THREADS").get("param"));
    }
}
