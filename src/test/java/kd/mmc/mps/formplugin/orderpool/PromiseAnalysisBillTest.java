/*
 * Opens the order-fulfilment analysis bill with scene.json as user 2001 for an order pool id. It
 * then checks the header copied from the order, the supply tree and same- or other-order entries,
 * the statistic cards pushed as JSON, and the supply analysis report opened in a tab. Helpers read
 * an entry column from the model and pull a control's card JSON out of the printed lines.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/** The order-fulfilment analysis bill opened from an order-pool order. */
class PromiseAnalysisBillTest {

    /**
     * Builds a new Runner on every call; org 1002 with order 5004 is the case without a run log.
     */
    private static Runner open(long org, String orderId) {
        Runner r = new Runner();
        r.run("data src/test/resources/orderpool/scene.json");
        r.run("user 2001");
        r.run("org " + org);
        r.run("open mps_promiseanalysis orderpoolId=\"" + orderId + "\"");
        return r;
    }

    /**
     * Base-data values appear as their number and other values go through String.valueOf, so a
     * null cell reads "null".
     */
    private static List<String> column(IDataModel m, String entry, String field) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < m.getEntryRowCount(entry); i++) {
            Object v = m.getValue(field, i);
            values.add(v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : String.valueOf(v));
        }
        return values;
    }

    /**
     * Returns the JSON of the first line starting "<control>.data = ", where 8 is the length of
     * ".data = ", or null when no such line was printed.
     */
    private static JSONObject card(List<String> out, String control) {
        for (String s : out) {
            if (s.startsWith(control + ".data = ")) {
                return JSON.parseObject(s.substring(control.length() + 8));
            }
        }
        return null;
    }

    @Test
    void trackNumberPickedOnTheBoardIsCopiedAsBaseData() {
        Runner r = new Runner();
        r.run("data src/test/resources/orderpool/scene.json");
        r.run("open mps_orderpoolmodel pk=5002");
        // Picks T02 (#72) as the track number of order 5002, which the save below stores.
        assertTrue(r.run("f7 tracknumber").contains("f7 tracknumber -> bd_tracknumber: T01(#71), T02(#72)"));
        r.run("return [72]");
        r.run("op save");
        r.run("open mps_promiseanalysis orderpoolId=\"5001\"");
        IDataModel m = r.view().getModel();
        // The bill for 5001 keeps its own T01 in the header, while the same-material row for 5002
        // shows the T02 picked above.
        assertEquals("T01", ((DynamicObject) m.getValue("tracknumber")).getString("number"));
        assertEquals(List.of("T02"), column(m, "samemaentry", "stracknumber"));
    }

    @Test
    void newBillCopiesOrderAndFillsEntries() {
        Runner r = open(1001, "5001");
        IDataModel m = r.view().getModel();
        assertEquals("SO001", m.getValue("orderno"));
        assertEquals("M001", ((DynamicObject) m.getValue("material")).getString("number"));
        assertEquals("WC01", ((DynamicObject) m.getValue("planworkcenter")).getString("number"));
        // the supply tree of run log LOG-2: children by dependency and by adjustment, siblings by material
        assertEquals(List.of("0", "1.1", "1.2", "1.3", "1.3.1"), column(m, "materialspentry", "clevel"));
        assertEquals(List.of("M001", "M002", "M003", "M004", "M005"), column(m, "materialspentry", "cmaterial"));
        assertEquals(List.of("0", "1", "1", "1", "2"), column(m, "materialspentry", "clevelno"));
        assertEquals(List.of("SO001"), column(m, "samemaentry", "sorderno"));
        assertEquals(List.of("2"), column(m, "samemaentry", "sorderseq"));
        assertEquals(List.of("SO003"), column(m, "othermaentry", "otorderno"));
        assertEquals(List.of("O2"), column(m, "othermaentry", "otsupplyorg"));
        // Filling the entries on open does not mark the model as changed.
        assertFalse(m.isDataChanged());
    }

    @Test
    void cardsCountShortagesInPeriodsOneToFiftyTwo() {
        Runner r = open(1001, "5001");
        JSONObject data = card(r.output(), "purstatistic");
        JSONObject pur = data.getJSONArray("cards").getJSONObject(0);
        JSONObject coll = data.getJSONArray("cards").getJSONObject(1);
        assertEquals("共3种物料", pur.getString("totalText"));
        // Segment 1 of each card holds the count not met: 2 of 3 materials on the first card and 1
        // of 2 on the second.
        assertEquals(2, pur.getJSONArray("segments").getJSONObject(1).getIntValue("value"));
        assertEquals("2种外购件不满足", pur.getJSONObject("alert").getString("message"));
        assertEquals("共2种物料", coll.getString("totalText"));
        assertEquals(1, coll.getJSONArray("segments").getJSONObject(1).getIntValue("value"));
        // The capacity card is pushed on its own control, with status warning.
        assertEquals("warning", card(r.output(), "capacitybottleneck").getJSONObject("capacityBottleneck").getString("status"));
    }

    @Test
    void withoutRunLogNothingIsTracedNorCounted() {
        Runner r = open(1002, "5004");
        // Without a run log no purstatistic line is printed at all, so card returns null.
        assertEquals(null, card(r.output(), "purstatistic"));
        IDataModel m = r.view().getModel();
        assertEquals(0, m.getEntryRowCount("materialspentry"));
        // Other-order rows still fill, two of them with order SO001.
        assertEquals(List.of("SO001", "SO001"), column(m, "othermaentry", "otorderno"));
        // Without a run log the day period opens no report.
        assertTrue(r.run("op day").stream().noneMatch(s -> s.startsWith("opened")));
        r = open(1001, "abc");
        // A non-numeric order id finds no order, so material stays empty and the card shows zero
        // materials.
        assertEquals(null, r.view().getModel().getValue("material"));
        assertEquals("共0种物料", card(r.output(), "purstatistic").getJSONArray("cards").getJSONObject(0).getString("totalText"));
    }

    @Test
    void reportOpensOnceInTabAndFollowsPeriodSettings() {
        Runner r = open(1001, "5001");
        String report = "opened mrp_matsupanalysisrpt (InContainer in tabpageap1) query {f_runlog=LOG-2(#8002), f_requireorg=1002, "
                + "f_material=[3001, 3002, 3003, 3004, 3005], f_showdata=A, f_periodtype=";
        // The default is days D1 to D182, and opening the same tab again prints nothing.
        assertEquals(List.of(report + "D, f_periodstart=D1, f_periodend=D182}"), r.run("tab tabap tabpageap1"));
        assertTrue(r.run("tab tabap tabpageap1").isEmpty());
        // Week and month rerun the report with W1 to W26 and M1 to M12.
        assertEquals(List.of(report + "W, f_periodstart=W1, f_periodend=W26}"), r.run("op week"));
        assertEquals(List.of(report + "M, f_periodstart=M1, f_periodend=M12}"), r.run("op month"));
        assertEquals("opened mps_periodsettingui (Modal)", r.run("op setscope").get(0));
        // Row 2 of the period settings drives the month report, so setting its end to M6 narrows
        // the next month run to M1 to M6.
        r.run("row mps_periodsettingentry 2");
        r.run("set endcol#2 \"M6\"");
        r.run("click btnok");
        assertEquals(List.of(report + "M, f_periodstart=M1, f_periodend=M6}"), r.run("op month"));
    }
}
