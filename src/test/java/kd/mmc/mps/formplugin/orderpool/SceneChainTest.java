/*
 * Follows the scene chain with scene.json, org 1001 and a chosen user. The home page reads the
 * user's nav config and opens the default nav form in flexbizform. On the scene page, data cards
 * count orders under the embedded list's own filters. Card clicks, the date and org fields and the
 * filter fields rebuild the list filter and recount the cards. Toolbar items run operations on the
 * list's selected rows, and an orderno hyperlink narrows the selection and asks the scene page for
 * a menu popup.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Runner;
import host.View;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;

/** The scene chain: home page -> tab page -> scene page -> embedded bill list. */
class SceneChainTest {

    /**
     * User 2001 has a workbench config and user 2002 has none.
     */
    private static Runner home(long user) {
        Runner r = new Runner();
        r.run("data src/test/resources/orderpool/scene.json");
        r.run("user " + user);
        r.run("org 1001");
        r.run("open mps_scenehome");
        return r;
    }

    /**
     * Switches to the scene page's view and returns its model, which later reads see updated by
     * the commands.
     */
    private static IDataModel scene(Runner r) {
        r.run("view mps_sceneorderpool");
        return r.view().getModel();
    }

    /**
     * Returns the last line with the prefix, or null when none match, because a command may print
     * several list lines and the final one holds the filter in force.
     */
    private static String last(List<String> out, String prefix) {
        String found = null;
        for (String s : out) {
            if (s.startsWith(prefix)) {
                found = s;
            }
        }
        return found;
    }

    @Test
    void homeOpensDefaultNavTabAndScenePageWithCounts() {
        Runner r = home(2001);
        List<String> out = r.output();
        assertEquals(0, r.view().getModel().getValue("curnavindex"));
        assertEquals(2, r.view().getModel().getEntryRowCount("nav"));
        // Nav 0 opens the tab page with its nav id, the tab text comes from metadata, and the
        // unused second tab is hidden.
        assertTrue(out.contains("opened mps_scenetab (InContainer in flexbizform) params {currentNavId=1501}"));
        assertTrue(out.contains("client tabpageap1 metadata {\"text\":{\"zh_CN\":\"运行方案\"}}"));
        assertTrue(out.contains("hide: tabpageap2"));
        // The filter has three slots, for card, date and field conditions, each "1 = 1" when
        // empty, followed by the org scope.
        assertTrue(out.contains("list mps_orderpoolmodel where [1 = 1, 1 = 1, 1 = 1, supplyorg in [1001]]: #5001, #5002, #5003, #5004"));
        IDataModel m = scene(r);
        // counted within the list's filters: supplyorg O1 leaves out #5005
        assertEquals(3, m.getValue("datacardnum", 0));
        assertEquals(1, m.getValue("datacardnum", 1));
        assertEquals(4, m.getValue("datacardnum", 2));
        r.run("view bos_list");
        // The list comes up with its first row, 5001, already selected.
        assertEquals(5001L, ((View) r.view()).getSelectedRows().get(0).getPrimaryKeyValue());
    }

    @Test
    void userWithoutConfigGetsTip() {
        Runner r = home(2002);
        // A user without a config gets a tip and no nav rows.
        assertTrue(last(r.output(), "tip:").contains("场景工作台配置"));
        assertEquals(0, r.view().getModel().getEntryRowCount("nav"));
    }

    @Test
    void navClickOpensOnceAndNamedFormFindsItsTab() {
        Runner r = home(2001);
        // Nav row 1 opens its form once, and clicking it again prints nothing.
        assertTrue(r.run("row nav 1").contains("opened mps_promiseanalysis (InContainer in flexbizform) params {currentNavId=1502}"));
        assertTrue(r.run("row nav 1").isEmpty());
        // showscenebizform finds the nav whose tab holds mps_scenerunplan, opens that tab form
        // with the date and tab index, activates tabpageap1 and opens the form in flexpanelap1;
        // dataCardIndex -1 means no card is chosen.
        List<String> out = r.run("op showscenebizform bizFormId=\"mps_scenerunplan\" bizDate=\"thisyear\"");
        assertTrue(out.contains("opened mps_scenetab (InContainer in flexbizform) params {currentNavId=1501, bizDate=thisyear, dataCardIndex=-1, bizOrg=[], tabIndex=1}"));
        assertTrue(out.contains("tabap.active = tabpageap1"));
        assertTrue(out.contains("opened mps_scenerunplan (InContainer in flexpanelap1) params {dataCardIndex=-1, bizDate=thisyear, bizOrg=[]}"));
        // An unknown form id prints nothing.
        assertTrue(r.run("op showscenebizform bizFormId=\"mps_nothere\" bizDate=\"\"").isEmpty());
    }

    @Test
    void tabFormOpensOnFirstVisitOnly() {
        Runner r = home(2001);
        r.run("view mps_scenetab");
        List<String> out = r.run("tab tabap tabpageap1");
        // A plain tab switch passes no params, so all three values arrive as null.
        assertTrue(out.contains("opened mps_scenerunplan (InContainer in flexpanelap1) params {dataCardIndex=null, bizDate=null, bizOrg=null}"));
        // the default card of the run-plan page filters its list at once
        assertTrue(out.contains("list mps_orderpoolrunplan where [1 = 1 and (createorg.number = 'O2'), 1 = 1, 1 = 1, createorg in [1001]]: (no rows)"));
        // A second visit to the tab opens nothing.
        assertTrue(r.run("tab tabap tabpageap1").isEmpty());
    }

    @Test
    void cardClickFiltersListClearsConditionsAndSecondClickDeselects() {
        Runner r = home(2001);
        scene(r);
        r.run("set filterorderno \"SO001\"");
        List<String> out = r.run("row datacard 1");
        // Card 1 adds the DRAFT status clause and clears the order number filter, leaving only
        // #5003.
        assertTrue(out.contains("list mps_orderpoolmodel where [1 = 1 and (orderstatus.number = 'DRAFT'), 1 = 1, 1 = 1, supplyorg in [1001, 1002]]: #5003"));
        assertTrue(out.contains("filterorderno = null"));
        assertEquals(1, r.view().getModel().getValue("curdatacardindex"));
        out = r.run("row datacard 1");
        // Clicking the selected card again resets the index to -1 and drops its clause.
        assertEquals(-1, r.view().getModel().getValue("curdatacardindex"));
        assertTrue(last(out, "list ").startsWith("list mps_orderpoolmodel where [1 = 1, 1 = 1"));
    }

    @Test
    void fieldChangesRefilterListAndRecount() {
        Runner r = home(2001);
        scene(r);
        r.run("set bizdate \"custom\"");
        List<String> out = r.run("set bizenddate \"2026-12-31\"");
        // An end date of 2026-12-31 becomes "< 2027-01-01" so the whole last day counts, and card
        // 1 recounts to 0 under the new range.
        assertTrue(out.contains("list mps_orderpoolmodel where [1 = 1, 1 = 1 and (reqshipdate < 2027-01-01), 1 = 1, supplyorg in [1001]]: #5001, #5002"));
        assertTrue(out.contains("datacard#1.datacardnum = 0"));
        out = r.run("set bizorg [1002]");
        // bizorg replaces the org scope, and O2 alone has no rows.
        assertTrue(last(out, "list ").endsWith("supplyorg in [1002]]: (no rows)"));
        r.run("set bizorg [1001,1002]");
        r.run("set bizenddate null");
        // The order number filter is a full-text like.
        assertTrue(last(r.run("set filterorderno \"SO00\""), "list ").contains("(orderno ftlike SO00)"));
        out = r.run("set filtermaterial 3002");
        assertTrue(last(out, "list ").endsWith("(material = 3002), supplyorg in [1001, 1002]]: #5004, #5005"));
        // The material filter adds an equality clause, and card 0 recounts to 2.
        assertTrue(out.contains("datacard#0.datacardnum = 2"));
    }

    @Test
    void filterChangesAfterACardClickRecountAgain() {
        Runner r = home(2001);
        scene(r);
        // the card click's own refresh skips the recount, the next change recounts
        assertFalse(r.run("row datacard 1").stream().anyMatch(l -> l.startsWith("datacard#")));
        // The card click prints no datacard lines, but the next field change recounts.
        assertTrue(r.run("set bizorg [1002]").contains("datacard#1.datacardnum = 0"));
    }

    @Test
    void quickDatesGiveTheirRange() {
        Runner r = home(2001);
        IDataModel m = scene(r);
        r.run("set bizdate \"today\"");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // "today" sets both the start and the end to the current day, "thisyear" spans 01-01 to
        // 12-31, and an empty choice clears the start.
        assertEquals(today, new SimpleDateFormat("yyyy-MM-dd").format(m.getValue("bizstartdate")));
        assertEquals(today, new SimpleDateFormat("yyyy-MM-dd").format(m.getValue("bizenddate")));
        r.run("set bizdate \"thisyear\"");
        assertTrue(new SimpleDateFormat("MM-dd").format(m.getValue("bizstartdate")).equals("01-01"));
        assertTrue(new SimpleDateFormat("MM-dd").format(m.getValue("bizenddate")).equals("12-31"));
        r.run("set bizdate \"\"");
        assertEquals(null, m.getValue("bizstartdate"));
    }

    @Test
    void refreshIconRecountsCards() {
        Runner r = home(2001);
        scene(r);
        // A copy of draft order 5003 under id 5006 is stored without any page command, so only the
        // refresh icon brings it in: the draft card goes from 1 to 2 and the list gains #5006.
        Map<String, Object> draft = new java.util.LinkedHashMap<>(r.store().row("mps_orderpoolmodel", 5003L));
        draft.put("id", 5006L);
        r.store().put("mps_orderpoolmodel", draft);
        List<String> out = r.run("click icondatacardrefresh");
        assertTrue(out.contains("datacard#1.datacardnum = 2"));
        assertTrue(last(out, "list ").endsWith("#5001, #5002, #5003, #5004, #5006"));
    }

    @Test
    void orgPickerOffersPermittedOrgs() {
        Runner r = home(2001);
        scene(r);
        // The org picker is multi-select and limited to the user's permitted orgs.
        assertTrue(r.run("f7 bizorg").contains("f7 bizorg (multi) -> bos_org where [id in [1001, 1002]]: O1(#1001), O2(#1002)"));
    }

    @Test
    void toolbarItemsRunListOperations() {
        Runner r = home(2001);
        scene(r);
        List<String> out = r.run("click barsubmit");
        assertTrue(out.contains("saved mps_orderpoolmodel #5001"));
        // The preselected row 5001 is submitted, so its bill status becomes B.
        assertEquals("B", r.store().row("mps_orderpoolmodel", 5001L).get("billstatus"));
        r.run("view bos_list");
        r.run("select billlistap");
        r.run("view mps_sceneorderpool");
        // With no rows selected, the combined submit and audit stops with a tip.
        assertTrue(r.run("click barsubmitaudit").contains("tip: 请选择要执行的数据。"));
        r.run("view bos_list");
        r.run("select billlistap 1 2");
        r.run("view mps_sceneorderpool");
        out = r.run("click barsubmitaudit");
        assertTrue(out.contains("success: 操作成功。"));
        // Rows 1 and 2 are submitted and audited, so 5003 reaches C.
        assertEquals("C", r.store().row("mps_orderpoolmodel", 5003L).get("billstatus"));
    }

    @Test
    void menuHyperlinkKeepsOnlyClickedRowAndAsksParent() {
        Runner r = home(2001);
        scene(r);
        List<String> asked = new ArrayList<>();
        ((View) r.view()).plugins().add(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs e) {
                OperateOption option = ((kd.bos.form.operate.FormOperate) e.getSource()).getOption();
                asked.add(e.getOperateKey() + " " + (option.containsVariable("selectedRow") ? option.getVariableValue("selectedRow") : ""));
            }
        });
        r.run("view bos_list");
        r.run("select billlistap 0 1 2");
        // Clicking the orderno hyperlink on row 1 narrows the selection to that row and asks the
        // scene page once for the menu popup, with 5002 in its payload.
        r.run("click orderno#1");
        View list = (View) r.view();
        assertEquals(1, list.getSelectedRows().size());
        assertEquals(5002L, list.getSelectedRows().get(0).getPrimaryKeyValue());
        assertTrue(asked.size() == 1 && asked.get(0).startsWith("showscenemenupopup {") && asked.get(0).contains("5002"));
        // The lot column asks for no popup, so the count stays at one.
        r.run("click lot#0");
        assertEquals(1, asked.size());
    }

    @Test
    void filterContainerInitDropsCachedCustomFilter() {
        Runner r = home(2001);
        r.run("view bos_list");
        View list = (View) r.view();
        list.getPageCache().put("scene_customFilter", "x");
        // Calls filterContainerInit through the list's plugins, after which the cached
        // scene_customFilter entry must be gone.
        list.fire(p -> ((AbstractListPlugin) p).filterContainerInit(new FilterContainerInitArgs(list)));
        assertFalse(list.getPageCache().getAll().containsKey("scene_customFilter"));
    }
}
