/*
 * Runs the order split dialog on order pool records. The dialog is prefilled from the source
 * order, and a preview fills the split rows with quantities and next lots. On ok it checks the
 * rows, saves the source with row 0's values and a new order for each further row, then closes.
 * The dialog's return data is the source id whether or not it saved.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;
import host.View;

class OrderSplitPluginTest {
    private Runner r;

    @BeforeEach
    void setUp() {
        r = new Runner();
        r.run("data src/test/resources/orderpool/pool.json");
        r.run("org 1");
    }

    /**
     * Opens the split dialog for a source order id and returns the lines the open printed.
     */
    private List<String> open(long id) {
        return r.run("open mps_ordersplit id=" + id);
    }

    @Test
    void dialogIsPrefilledFromTheSourceOrder() {
        List<String> out = open(3000000001L);
        // The source fields are copied, with the unit shown as its number and id.
        assertTrue(out.containsAll(List.of("srcid = 3000000001", "lot = FB-1-01", "orderqty = 10", "unit = KG(#402)", "reqshipdate = 2024-05-10")), out.toString());
    }

    @Test
    void previewSplitsEvenlyAtUnitPrecisionWithNextLots() {
        open(3000000001L);
        // Preview with no split count only prints a tip.
        assertEquals(List.of("tip: 请输入有效的拆分订单数量。"), r.run("op preview"));
        r.run("set splitcount 3");
        r.run("set isaveragesplit true");
        List<String> out = r.run("op preview");
        // An even split of 10 into 3 at two decimals gives 3.33 each and leaves 0.01, which goes
        // to row 0, giving 3.34 + 3.33 + 3.33 = 10; the unpadded lots run from FB-1-3 to FB-1-5.
        assertTrue(out.containsAll(List.of("success: 拆分预览计算完成。", "entryentity#0.entry_orderqty = 3.34", "entryentity#2.entry_orderqty = 3.33",
                "entryentity#0.entry_lot = FB-1-3", "entryentity#2.entry_lot = FB-1-5", "entryentity#1.entry_supplyorg = O1(#1)")), out.toString());
        open(3000000003L);
        r.run("set splitcount 2");
        r.run("set isaveragesplit true");
        out = r.run("op preview");
        // At this unit's precision the whole-unit remainder lands on row 0, so the two rows get 4
        // and 3, and this order's lots start at FB-2-1.
        assertTrue(out.containsAll(List.of("entryentity#0.entry_orderqty = 4", "entryentity#1.entry_orderqty = 3", "entryentity#0.entry_lot = FB-2-1")), out.toString());
    }

    @Test
    void okChecksRowsBeforeSaving() {
        open(3000000001L);
        // Without a preview there are no rows, and the empty-entry tip comes first.
        assertEquals("tip: 拆分分录不能为空。", r.run("op ok").get(0));
        r.run("set splitcount 2");
        r.run("op preview");
        // A preview without even split leaves the row quantities unfilled, so ok stops at the
        // positive-quantity check.
        assertEquals(List.of("tip: 拆分分录订单数量必须大于0。"), r.run("op ok"));
        r.run("set entry_orderqty#0 4");
        r.run("set entry_orderqty#1 5");
        r.run("set entry_reqshipdate#1 null");
        assertEquals(List.of("tip: 要求发货日期不能为空。"), r.run("op ok"));
        r.run("set entry_reqshipdate#1 \"2024-05-20\"");
        // The dates pass now, but 4 + 5 = 9 against the source's 10 fails the total check.
        assertEquals(List.of("tip: 保存失败：拆分后总数量 (9) 与原始数量 (10) 不符。"), r.run("op ok"));
    }

    @Test
    void okSavesTheSourceAndOneCopyPerFurtherRow() {
        open(3000000001L);
        r.run("set splitcount 2");
        r.run("op preview");
        r.run("set entry_orderqty#0 4");
        r.run("set entry_orderqty#1 6");
        r.run("set entry_supplyorg#1 2");
        View split = r.view();
        List<String> out = r.run("op ok");
        assertTrue(out.containsAll(List.of("success: 订单拆分成功。", "closed mps_ordersplit", "saved mps_orderpoolmodel #3000000001 OP-001")), out.toString());
        // The last printed line is the save of the new copy.
        String saved = out.get(out.size() - 1);
        assertEquals(3000000001L, split.getReturnData());
        Map<String, Object> source = r.store().row("mps_orderpoolmodel", 3000000001L);
        Map<String, Object> copy = r.store().row("mps_orderpoolmodel", Long.valueOf(saved.split("[# ]")[3]));
        // The source keeps row 0's quantity of 4, while the copy takes row 1's lot FB-1-4 and
        // quantity 6.
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) source.get("orderqty")));
        assertEquals("FB-1-4", copy.get("lot"));
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) copy.get("orderqty")));
        assertEquals(601L, ((Map<?, ?>) source.get("bomcode")).get("id"));
        // The copy moved to supply org 2, so its BOM is cleared, while the source keeps BOM 601.
        assertNull(copy.get("bomcode"), "BOM1 is not usable by supply org 2");
        assertEquals("SO-001", copy.get("orderno"));
    }

    @Test
    void closingWithoutSavingStillReturnsTheSourceId() {
        open(3000000003L);
        View split = r.view();
        r.run("close");
        // Closing without ok still hands back the source id.
        assertEquals(3000000003L, split.getReturnData());
    }
}
