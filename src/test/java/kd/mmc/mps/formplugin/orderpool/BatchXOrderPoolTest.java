/*
 * Drives batch change bills mps_batchxorderpoolmodel through a host Runner that loads
 * orderpool/fulfill.json and sets org 100 before each test. Order-picking tests focus a row, click
 * xsbillno, answer with return, and read the resulting entry rows straight from the view model.
 * Other tests open the change history form mps_orderpchresumeform and step through it with
 * bar_next and bar_prev, open the change log list, and filter the list by warnFilterIds. Some
 * tests first add rows to the store with load or edit them through row, then open the form.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Batch change bills: picking orders, change history and log, the warning list and the resume form. */
class BatchXOrderPoolTest {
    private final Runner r = new Runner();

    @BeforeEach
    void load() {
        r.run("data src/test/resources/orderpool/fulfill.json");
        r.run("org 100");
    }

    /**
     * Substring match, for output lines whose full text is not pinned down.
     */
    private boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void pickedOrdersReplaceTheFocusedRow() {
        r.run("open mps_batchxorderpoolmodel pk=703");
        // Row 1 is focused so that the picked order replaces it.
        r.run("select entryentity 1");
        List<String> out = r.run("click xsbillno");
        // Orders 101 and 104 are excluded from the picker, leaving only 102; out::toString puts
        // the whole output into the failure message.
        assertTrue(out.contains("list mps_orderpoolmodel where [billstatus = 'C', id not in [101, 104]]: OP-002(#102)"), out::toString);
        r.run("return [102]");
        DynamicObjectCollection rows = r.view().getModel().getEntryEntity("entryentity");
        // Two rows remain: row 0 still holds 101, and focused row 1 now holds 102 with its number,
        // lot and material copied over.
        assertEquals(2, rows.size());
        assertEquals(101L, rows.get(0).getLong("xsbillid"));
        assertEquals(102L, rows.get(1).getLong("xsbillid"));
        assertEquals("OP-002", rows.get(1).getString("xsbillno"));
        assertEquals("L2", rows.get(1).getString("lot"));
        assertEquals(502L, rows.get(1).getLong("material.id"));
    }

    @Test
    void anOrderOnThisBillStaysExcludedThoughAnEffectiveBatchAlsoHoldsIt() {
        // Bill 702 is effective (validstatus C) and holds orders 102 and 101, yet the filter for
        // bill 703 is unchanged and 102 is still offered.
        r.store().load("{\"mps_batchxorderpoolmodel\": [{\"id\": 702, \"org\": {\"id\": 100}, \"validstatus\": \"C\", \"entryentity\": ["
                + "{\"xsbillid\": 102, \"changestatus\": \"A\"}, {\"xsbillid\": 101, \"changestatus\": \"A\"}]}]}");
        r.run("open mps_batchxorderpoolmodel pk=703");
        List<String> out = r.run("click xsbillno");
        assertTrue(out.contains("list mps_orderpoolmodel where [billstatus = 'C', id not in [101, 104]]: OP-002(#102)"), out::toString);
    }

    @Test
    void aCancelledPickerForgetsItsRowForTheNextPick() {
        r.run("open mps_batchxorderpoolmodel pk=703");
        r.run("select entryentity 0");
        r.run("click xsbillno");
        // Cancelling with null must drop the remembered row 0; with no row selected, the next pick
        // adds a third row and row 0 keeps 101.
        r.run("return null");
        r.run("select entryentity");
        r.run("click xsbillno");
        r.run("return [102]");
        DynamicObjectCollection rows = r.view().getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        assertEquals(101L, rows.get(0).getLong("xsbillid"));
    }

    @Test
    void ordersOfABatchStayExcludedUntilAllItsChangeBillsAreEffective() {
        r.run("data src/test/resources/orderpool/fulfill.json");
        // With change bill 911 set back to A, its batch is not fully effective, so 102 joins the
        // excluded ids and no order is left.
        r.store().row("mps_xorderpoolmodel", 911L).put("validstatus", "A");
        r.run("open mps_batchxorderpoolmodel pk=703");
        List<String> out = r.run("click xsbillno");
        assertTrue(out.contains("list mps_orderpoolmodel where [billstatus = 'C', id not in [101, 104, 102]]: (no rows)"), out::toString);
        // A new bill has no plan org, so the picker is refused with a tip.
        r.run("open mps_batchxorderpoolmodel");
        assertEquals(List.of("tip: 请选择计划组织。"), r.run("click xsbillno"));
    }

    @Test
    void changeHistoryOpensTheFirstChangedBillAndStepsThroughTheBatch() {
        r.run("open mps_batchxorderpoolmodel pk=703");
        List<String> out = r.run("op bizchangeresume");
        // History opens on change bill 902, the first changed bill of the batch, with bar_prev
        // disabled at the start.
        assertTrue(out.get(0).startsWith("opened mps_orderpchresumeform (MainNewTabPage)") && out.get(0).contains("xbillid=902"), out::toString);
        assertTrue(out.contains("disable: bar_prev"), out::toString);
        assertEquals("OP-001", r.view().getModel().getValue("srcbillno"));
        out = r.run("click bar_next");
        assertTrue(out.containsAll(List.of("enable: bar_prev", "disable: bar_next", "srcbillno = OP-002", "currentchangenumber = 1")), out::toString);
        // Stepping forward swaps the xbillid custom parameter to 903; at the end bar_next produces
        // no output, and bar_prev returns to OP-001.
        assertEquals((Object) 903L, r.view().getFormShowParameter().getCustomParam("xbillid"));
        assertEquals(List.of(), r.run("click bar_next"));
        assertTrue(r.run("click bar_prev").contains("srcbillno = OP-001"));
    }

    @Test
    void aChangeBillOutsideAnyBatchHasNothingToStepTo() {
        // Change bills 921 and 922 have resume rows but no batch, so bar_next has nothing to step
        // to.
        r.store().load("{\"mps_xorderpoolmodel\": [{\"id\": 921}, {\"id\": 922}], \"msbd_changeresume\": ["
                + "{\"xbillid\": 921, \"currentchangenumber\": 1, \"srcbillno\": \"OP-003\"},"
                + "{\"xbillid\": 922, \"currentchangenumber\": 3, \"srcbillno\": \"OP-004\"}]}");
        r.run("open mps_orderpchresumeform xbillid=921");
        assertEquals("OP-003", r.view().getModel().getValue("srcbillno"));
        assertEquals(List.of(), r.run("click bar_next"));
    }

    @Test
    void changeLogListsTheBatchsChangeBills() {
        r.run("open mps_batchxorderpoolmodel pk=703");
        List<String> out = r.run("op bizchangelog");
        // The log list receives all three change bills of batch 703 as xbillid.
        assertTrue(out.get(0).startsWith("opened bos_list of mps_xorderpoolclog (MainNewTabPage)") && out.get(0).contains("xbillid=901,902,903"), out::toString);
    }

    @Test
    void changeViewsNeedASavedBatchWithChangedBills() {
        // Bill 701 has no linked change bills, so the log only shows a tip.
        r.run("open mps_batchxorderpoolmodel pk=701");
        assertEquals(List.of("tip: 暂无关联的变更模型单，无法查看变更信息。"), r.run("op bizchangelog"));
        // With both resume rows at change number 0, the history finds no records.
        r.store().row("msbd_changeresume", 952L).put("currentchangenumber", 0L);
        r.store().row("msbd_changeresume", 953L).put("currentchangenumber", 0L);
        r.run("open mps_batchxorderpoolmodel pk=703");
        assertEquals(List.of("tip: 暂无变更履历记录。"), r.run("op bizchangeresume"));
    }

    @Test
    void warningCardShowsOnlyItsBatches() {
        // The warning filter ids restrict the list to bills 701 and 703, while an empty array
        // leaves the list unfiltered.
        List<String> out = r.run("list mps_batchxorderpoolmodel warnFilterIds=\"[701,703]\"");
        assertTrue(out.contains("list mps_batchxorderpoolmodel where [id in [701, 703]]: BX-001(#701), BX-003(#703)"), out::toString);
        out = r.run("list mps_batchxorderpoolmodel warnFilterIds=\"[]\"");
        assertTrue(has(out, "list mps_batchxorderpoolmodel: BX-001(#701), BX-002(#702), BX-003(#703)"), out::toString);
    }
}
