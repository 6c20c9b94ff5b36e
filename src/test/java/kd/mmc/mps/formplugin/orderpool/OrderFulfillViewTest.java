/*
 * Covers the order fulfilment scene home, the fulfilment view with its row path and card counts,
 * and the on-time trend chart, with data, user 1 and org 100 set before each test. The runner
 * returns text lines; line picks the JSON pushed to the front end out of them, and fastjson parses
 * it. The trend tests move ship dates relative to the current month before opening, so the results
 * do not depend on the day the test runs.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

/** The order fulfilment view and its scene configuration, and the monthly on-time trend. */
class OrderFulfillViewTest {
    private final Runner r = new Runner();

    @BeforeEach
    void load() {
        r.run("data src/test/resources/orderpool/fulfill.json");
        r.run("user 1");
        r.run("org 100");
    }

    /**
     * Returns the text after prefix on the first line that starts with it, or null when no line
     * does.
     */
    private static String line(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).findFirst().map(l -> l.substring(prefix.length())).orElse(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void firstOpenSeedsOneSceneConfigWithACardPerFulfilmentStatus() {
        // the home reads the configuration its opening seeded
        assertTrue(r.run("open mps_orderpoolscene").contains("nav#0.navname = 订单履约视图"));
        // A second opening must not seed another configuration, so one row remains.
        r.run("open mps_orderpoolscene");
        List<Map<String, Object>> cfgs = r.store().rows("mps_scenecustomcfg");
        assertEquals(1, cfgs.size());
        Map<String, Object> cfg = cfgs.get(0);
        assertEquals("mps_orderpool_1", cfg.get("number"));
        // The seeded configuration is its own master.
        assertEquals(cfg.get("id"), cfg.get("masterid"));
        assertEquals(1302L, ((Map<String, Object>) ((List<Map<String, Object>>) cfg.get("naventry")).get(0).get("navtargetform")).get("id"));
        List<Map<String, Object>> cards = (List<Map<String, Object>>) cfg.get("datacardentry");
        // Cards follow the three statuses in order, each with its colour and icon code, and the
        // second card filters on status S20.
        assertEquals(List.of("接单", "排产", "发货"), cards.stream().map(c -> c.get("datacardname")).toList());
        assertEquals(List.of("1", "4", "2"), cards.stream().map(c -> c.get("datacardbgcolor")).toList());
        assertEquals(List.of("1", "2", "13"), cards.stream().map(c -> c.get("datacardicon")).toList());
        assertEquals("订单状态.编码 等于 S20", cards.get(1).get("datacardfilterdesc"));
        assertTrue(((String) cards.get(1).get("datacardfilter_tag")).contains("orderstatus.number = S20"));
    }

    @Test
    void orgWithoutStatusConfigCannotOpenTheScene() {
        // Org 200 has no order status configuration, so the home cancels itself and seeds nothing.
        r.run("org 200");
        assertEquals(List.of("opened mps_orderpoolscene (MainNewTabPage)", "message: 当前组织下没有可用的订单状态配置",
                "cancelled mps_orderpoolscene"), r.run("open mps_orderpoolscene"));
        assertTrue(r.store().rows("mps_scenecustomcfg").isEmpty());
    }

    @Test
    void rowClickShowsTheFulfilmentPathOfTheOrderLine() {
        r.run("open mps_orderfulfillview");
        r.run("view bos_list");
        // Row 0's path carries its order number, three steps, and two lots with one node per step.
        JSONObject data = JSON.parseObject(line(r.run("row billlistap 0"), "front.data = "));
        assertEquals("SO-1", data.getString("orderNo"));
        assertEquals(List.of("接单", "排产", "发货"), data.getJSONArray("steps"));
        JSONArray lots = data.getJSONArray("lots");
        assertEquals(2, lots.size());
        JSONArray first = lots.getJSONObject(0).getJSONArray("nodes");
        assertEquals("2026-10-05", first.getJSONObject(1).getString("date"));
        // On the first lot the first two steps are done and the second one is current.
        assertEquals(List.of(true, true, false), first.stream().map(n -> ((JSONObject) n).getBoolean("done")).toList());
        assertEquals(List.of(false, true, false), first.stream().map(n -> ((JSONObject) n).getBoolean("current")).toList());
        assertEquals("2026-11-11", lots.getJSONObject(1).getJSONArray("nodes").getJSONObject(2).getString("date"));
    }

    @Test
    void homeOpensTheViewWhoseCardsRefreshRecountsAndWhosePanelItClears() {
        List<String> out = r.run("open mps_orderpoolscene");
        // The home embeds the list in flexbilllist and reports the card counts 1, 1 and 2.
        assertTrue(out.contains("opened bos_list of mps_orderfulfilllist (InContainer in flexbilllist) params {cfgbizorgkey=org, cfginvokemenukey=}"));
        assertTrue(out.containsAll(List.of("mps_orderfulfillview.datacard#0.datacardnum = 1", "mps_orderfulfillview.datacard#1.datacardnum = 1",
                "mps_orderfulfillview.datacard#2.datacardnum = 2")), out::toString);
        r.run("view bos_list");
        r.run("row billlistap 3");
        // Moving order 104 to status 62 and refreshing recounts the first two cards to 0 and 2 and
        // clears the panel to an empty path.
        r.store().row("mps_orderpoolmodel", 104L).put("orderstatus", Map.of("id", 62L));
        out = r.run("click tblrefresh");
        assertTrue(out.containsAll(List.of("mps_orderfulfillview.datacard#0.datacardnum = 0", "mps_orderfulfillview.datacard#1.datacardnum = 2",
                "front.data = {\"orderNo\":\"\",\"orderSeq\":\"\",\"steps\":[],\"lots\":[]}")), out::toString);
        assertTrue(r.run("click tblclose").contains("closed mps_orderfulfillview"));
    }

    @Test
    void trendPushesTheOnTimeRatesOfTheLastTwelveMonths() {
        // Order 102 is placed in last month (index 10) and 103 in this month (index 11); the two
        // views rate them oppositely, 100 then 0 against 0 then 100.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        Map<String, Object> last = r.store().row("mps_orderpoolmodel", 102L);
        last.put("reqshipdate", month.minusMonths(1).plusDays(8).toString());
        last.put("expectshipdate", month.minusMonths(1).plusDays(10).toString());
        last.put("actshipdate", month.minusMonths(1).plusDays(9).toString());
        Map<String, Object> now = r.store().row("mps_orderpoolmodel", 103L);
        now.put("reqshipdate", month.toString());
        now.put("expectshipdate", month.plusDays(5).toString());
        now.put("actshipdate", month.plusDays(5).toString());
        JSONArray cards = JSON.parseArray(line(r.run("open mps_ontimetrend"), "client customcontrolap.pushChartData ")).getJSONArray(0);
        assertEquals(2, cards.size());
        JSONObject customer = cards.getJSONObject(0);
        assertEquals("客户视角", customer.getString("title"));
        List<Object> labels = customer.getJSONArray("xAxisData");
        assertEquals(12, labels.size());
        // The last label is built from this month's two-digit year and month number.
        assertEquals(month.getYear() % 100 + "年" + month.getMonthValue() + "月", labels.get(11));
        List<Object> rates = customer.getJSONArray("series").getJSONObject(0).getJSONArray("data");
        assertEquals(List.of(100.0, 0.0), List.of(((Number) rates.get(10)).doubleValue(), ((Number) rates.get(11)).doubleValue()));
        // The second series is the target line.
        assertEquals("目标线 95%", customer.getJSONArray("series").getJSONObject(1).getString("name"));
        rates = cards.getJSONObject(1).getJSONArray("series").getJSONObject(0).getJSONArray("data");
        assertEquals(List.of(0.0, 100.0), List.of(((Number) rates.get(10)).doubleValue(), ((Number) rates.get(11)).doubleValue()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aQuarterTrendPlotsEachQuarterOnceWithAllItsOrders() {
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        // Both orders fall in the current quarter, and the first on-time row of time standard 601
        // switches its period to quarter.
        r.store().row("mps_orderpoolmodel", 102L).putAll(Map.of("reqshipdate", month.plusDays(7).toString(), "actshipdate", month.plusDays(8).toString()));
        r.store().row("mps_orderpoolmodel", 103L).putAll(Map.of("reqshipdate", month.toString(), "actshipdate", month.plusDays(5).toString()));
        ((List<Map<String, Object>>) r.store().row("mps_orderfulfilltime", 601L).get("mps_ontimeset")).get(0).put("statperiod", "quarter");
        JSONObject customer = JSON.parseArray(line(r.run("open mps_ontimetrend"), "client customcontrolap.pushChartData ")).getJSONArray(0).getJSONObject(0);
        List<Object> labels = customer.getJSONArray("xAxisData");
        // Labels are distinct, so a quarter is not repeated once per month; the last label is the
        // current quarter written as the year, Q and the quarter number.
        assertEquals(labels.stream().distinct().toList(), labels);
        assertEquals(month.getYear() + "Q" + ((month.getMonthValue() - 1) / 3 + 1), labels.get(labels.size() - 1));
        List<Object> rates = customer.getJSONArray("series").getJSONObject(0).getJSONArray("data");
        // The last rate of 50 counts both orders of the quarter, with one of the two on time.
        assertEquals(List.of(labels.size(), 50.0), List.of(rates.size(), ((Number) rates.get(rates.size() - 1)).doubleValue()));
    }

    @Test
    void noTrendWithoutTheLoginOrgsDefaultRunPlan() {
        r.run("org 200");
        // Only the open line appears, so no chart data is pushed for org 200.
        assertEquals(List.of("opened mps_ontimetrend (MainNewTabPage)"), r.run("open mps_ontimetrend"));
    }
}
