/*
 * Opens the workbench board as page1 in setUp and runs its child pages inside it: the status-card
 * page, the today-warning page and the order list. Cards are pushed to the client as JSON. Clicks
 * on them write filters into the board's page cache and switch its tab to order processing, and
 * the tests read these back through the board field. Org 2 serves as the case without an audited
 * or enabled configuration.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;
import host.Session;
import kd.bos.form.IPageCache;

/** The order pool workbench's pages: review cards, today's warnings and the order processing list. */
class OrderPoolWorkbenchTest {
    private Runner r;
    /**
     * This is the page cache of the board opened in setUp, where child pages write the card status
     * filter and the matched warning ids.
     */
    private IPageCache board;

    @BeforeEach
    void setUp() {
        r = new Runner();
        r.run("data src/test/resources/orderpool/pool.json");
        r.run("org 1");
        r.run("open mps_orderpoolboard");
        // "page1" is the id the board holds in the session, and in="page1" below opens child pages
        // inside it.
        board = Session.view("page1").getPageCache();
    }

    @Test
    void reviewPushesOneCardPerConfiguredStatusWithItsOrderCount() {
        r.run("open mps_orderpoolmodel pk=3000000002");
        // Copying and saving record 3000000002 adds one more order with that record's status
        // before the cards are counted.
        r.run("op copy");
        r.run("op save");
        List<String> out = r.run("open mps_orderpoolreview in=\"page1\"");
        assertEquals("client customcontrolap.pushStatusCards [[{\"label\":\"待排产\",\"value\":1},{\"label\":\"已排产\",\"value\":2}]]", out.get(1));
        r.run("org 2");
        // Org 2 yields only the open line, with no card push.
        assertEquals(1, r.run("open mps_orderpoolreview").size(), "org 2 has no audited configuration");
    }

    @Test
    void reviewCardClickSwitchesTheWorkbenchToOrderProcessing() {
        r.run("open mps_orderpoolreview workbenchPageId=\"page1\"");
        // Seeding the tab's loaded flag lets the test see that the click removes it, so the tab
        // loads again under the new filter.
        board.put("taborderprocess", "loaded");
        // The one click sets the active tab twice.
        assertEquals(List.of("tabap.active = taborderprocess", "tabap.active = taborderprocess"),
                r.run("custom customcontrolap itemClick {\"label\":\"已排产\"}"));
        assertEquals("已排产", board.get("orderpool_cardStatusFilter"));
        assertNull(board.get("taborderprocess"));
        r.run("open mps_orderpoolreview");
        // Opened without workbenchPageId, the page has no board to switch, so the click prints
        // nothing.
        assertEquals(List.of(), r.run("custom customcontrolap itemClick {\"label\":\"待排产\"}"), "no workbench to switch");
    }

    @Test
    void todayWarnPushesEnabledSchemesOfTheAppWithMatchCounts() {
        List<String> out = r.run("open mps_orderpooltodaywarn in=\"page1\"");
        // Both enabled schemes appear with their group title, label, match count and source
        // entity.
        assertEquals("client customcontrolap.pushTodayFocus [{\"cards\":[{\"groupTitle\":\"订单\",\"title\":\"交期预警\",\"label\":\"待排产\",\"value\":2,"
                + "\"dataSourceId\":\"mps_orderpoolmodel\"},{\"groupTitle\":\"变更\",\"title\":\"变更待审\",\"label\":\"待审核\",\"value\":2,"
                + "\"dataSourceId\":\"mps_batchxorderpoolmodel\"}]}]", out.get(1));
    }

    @Test
    void todayWarnCardClickOpensTheMatchedDocuments() {
        r.run("open mps_orderpooltodaywarn in=\"page1\"");
        assertEquals(List.of("tabap.active = taborderprocess", "tabap.active = taborderprocess"),
                r.run("custom customcontrolap itemClick {\"title\":\"交期预警\",\"groupTitle\":\"订单\",\"label\":\"待排产\"}"));
        // The matched order ids are cached on the board as a JSON array for the order list to
        // read.
        assertEquals("[3000000001,3000000004]", board.get("orderpool_warnCardIds"));
        // A card whose source is not the order pool opens its own list, filtered by the matched
        // ids.
        assertEquals(List.of("opened bos_list of mps_batchxorderpoolmodel (MainNewTabPage) params {warnFilterIds=[1701,1703]}",
                "list mps_batchxorderpoolmodel where [id in [1701, 1703]]: BX1(#1701), BX3(#1703)"),
                r.run("custom customcontrolap itemClick {\"title\":\"变更待审\",\"groupTitle\":\"变更\",\"label\":\"待审核\"}"));
        // This switches the current view back to the warning page so the next clicks reach it.
        r.run("view mps_orderpooltodaywarn");
        // A title with no enabled scheme, or a click without a title, prints nothing.
        assertEquals(List.of(), r.run("custom customcontrolap itemClick {\"title\":\"停用方案\"}"));
        assertEquals(List.of(), r.run("custom customcontrolap itemClick {\"groupTitle\":\"订单\"}"));
    }

    @Test
    void processListShowsOnlyConfiguredStatusesAndClosesTheWorkbench() {
        // Inside the workbench the list is restricted to the configured status ids 11 and 12, so
        // OP-003 drops out.
        assertEquals("list mps_orderpoolmodel where [orderstatus.id in [11, 12]]: OP-001(#3000000001), OP-002(#3000000002), OP-004(#3000000004)",
                r.run("list mps_orderpoolmodel in=\"page1\"").get(1));
        assertTrue(r.run("f7 orderstatus").get(0).endsWith(": S01(#11), S02(#12)"));
        assertTrue(r.run("f7 customer").get(0).endsWith(": C1(#801), C2(#802)"));
        // tblclose closes the board itself.
        assertEquals(List.of("closed mps_orderpoolboard"), r.run("click tblclose"));
        r.run("open mps_orderpoolreview");
        r.run("list mps_orderpoolmodel in=\"mps_orderpoolreview\"");
        // In a list hosted by another page the button does nothing.
        assertEquals(List.of(), r.run("click tblclose"), "only the workbench closes");
        r.run("org 2");
        // Org 2 has no enabled configuration, so no status clause is added.
        assertTrue(r.run("list mps_orderpoolmodel").get(1).startsWith("list mps_orderpoolmodel: OP-001"), "org 2 has no enabled configuration");
    }
}
