/*
 * Drives the order pool edit form through host.Runner, where each run call executes one command
 * against data loaded from a JSON file and returns the lines it printed. The tests match those
 * lines exactly or by containment, and also read the view's state. The cases cover confirm button
 * state per record, fields locked on a new record, replacement of a taken lot by the next free
 * number for the same order number, pickers narrowed by filled fields, and links that open check
 * or reserve details. setUp builds a new Runner per test, so saves and store edits stay within one
 * test.
 */
package kd.mmc.mps.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;

class OrderPoolBoardFiledPluginTest {
    private Runner r;

    @BeforeEach
    void setUp() {
        r = new Runner();
        // Every test starts from the same pool.json data, with org 1 chosen before any form is
        // opened.
        r.run("data src/test/resources/orderpool/pool.json");
        r.run("org 1");
    }

    @Test
    void confirmButtonsFollowBillStatus() {
        r.run("open mps_orderpoolmodel pk=3000000001");
        // The two buttons swap their enabled state between records 3000000001 and 3000000002, and
        // record 3000000003 hides both.
        assertTrue(r.view().isEnable("bar_confirm") && !r.view().isEnable("bar_unconfirm"));
        r.run("open mps_orderpoolmodel pk=3000000002");
        assertTrue(!r.view().isEnable("bar_confirm") && r.view().isEnable("bar_unconfirm"));
        r.run("open mps_orderpoolmodel pk=3000000003");
        assertFalse(r.view().isVisible("bar_confirm") || r.view().isVisible("bar_unconfirm"));
        r.run("op submit");
        r.run("op audit");
        // Submit and audit leave the buttons hidden, so neither operation refreshes them.
        assertFalse(r.view().isVisible("bar_confirm"), "audit is not one of the operations that refresh the buttons");
        // Comparing the whole list pins both the three lines the confirm operation prints and
        // their order.
        assertEquals(List.of("show: bar_confirm", "enable: bar_confirm", "show: bar_unconfirm"), r.run("op confirm"));
    }

    @Test
    void newRecordLocksAuxiliaryAttributeAndVersion() {
        List<String> out = r.run("open mps_orderpoolmodel");
        // Opening without pk creates a new record, and the open output already carries both
        // disable lines.
        assertTrue(out.contains("disable: auxiliaryattribute") && out.contains("disable: materialversion"));
    }

    @Test
    void duplicateLotIsReplacedByNextFbLot() {
        r.run("open mps_orderpoolmodel pk=3000000001");
        // Copying record 3000000001 repeats its lot under the same order number, and because
        // FB-1-02 is also taken there, the copy gets FB-1-03.
        assertTrue(r.run("op copy").contains("lot = FB-1-03"));
        r.run("set lot \"FB-1-02\"");
        // A taken lot typed into the field is rewritten at once, not only at save, so the model
        // holds FB-1-03 right after the set.
        assertEquals("FB-1-03", r.view().getModel().getValue("lot"));
        r.run("op save");
        // Once the copy is saved, FB-1-03 is taken too, so the next free lot becomes FB-1-04.
        assertTrue(r.run("set lot \"FB-1-01\"").contains("lot = FB-1-04"));
        // the same lot under another order number is no duplicate
        r.run("open mps_orderpoolmodel pk=3000000004");
        assertTrue(r.run("set lot \"FB-1-02\"").contains("lot = FB-1-02"));
    }

    @Test
    void nextLotFollowsTheLargestNumberOfUnpaddedSplitLots() {
        for (String lot : new String[]{"FB-1-9", "FB-1-10"}) {
            // The clone keeps record 3000000002's other fields, including its order number, and
            // each clone gets a fresh id from genId.
            Map<String, Object> split = new LinkedHashMap<>(r.store().row("mps_orderpoolmodel", 3000000002L));
            split.put("id", r.store().genId());
            split.put("lot", lot);
            r.store().put("mps_orderpoolmodel", split);
        }
        r.run("open mps_orderpoolmodel pk=3000000001");
        // With FB-1-9 and FB-1-10 present the result is FB-1-11, so suffixes are compared as
        // numbers; as strings, "9" would sort after "10".
        assertTrue(r.run("set lot \"FB-1-9\"").contains("lot = FB-1-11"));
    }

    @Test
    void saveOfDuplicateLotTellsAndSavesTheNewLot() {
        r.run("open mps_orderpoolmodel");
        // The lot is set before the order number, so no rename happens here and the save below is
        // what catches the duplicate.
        r.run("set lot \"FB-1-01\"");
        r.run("set orderno \"SO-001\"");
        r.run("set orderseq \"1\"");
        List<String> out = r.run("op save");
        assertTrue(out.contains("tip: 履约批次重复，已更新。") && out.contains("lot = FB-1-03"), out.toString());
        String saved = out.stream().filter(l -> l.startsWith("saved mps_orderpoolmodel #")).findFirst().get();
        // Splitting "saved mps_orderpoolmodel #3000000003 OP-003" on '#' or space gives saved,
        // mps_orderpoolmodel, an empty token, 3000000003 and OP-003, so index 3 is the new row's
        // id.
        assertEquals("FB-1-03", r.store().row("mps_orderpoolmodel", Long.valueOf(saved.split("[# ]")[3])).get("lot"));
    }

    @Test
    void aClearedLotSavesAndALotIsCheckedBeforeTheOrderNumberIsFilled() {
        r.run("open mps_orderpoolmodel pk=3000000003");
        r.run("set lot null");
        // A null lot passes the duplicate check, and the save prints only the success tip and the
        // saved line.
        assertEquals(List.of("success: 保存成功", "saved mps_orderpoolmodel #3000000003 OP-003"), r.run("op save"));
        r.run("set orderno null");
        // With the order number cleared, FB-1-01 is kept as typed, so the lot check needs an order
        // number.
        assertEquals(List.of("lot = FB-1-01"), r.run("set lot \"FB-1-01\""));
    }

    @Test
    void pickersAreNarrowedByTheRecord() {
        r.run("open mps_orderpoolmodel");
        // The first line of each f7 result ends with the offered rows as name(#id); before
        // anything is filled, ordertype offers only BT1 and rcvaddr offers both addresses.
        assertTrue(r.run("f7 ordertype").get(0).endsWith("BT1(#901)"));
        assertTrue(r.run("f7 rcvaddr").get(0).endsWith("A1(#811), A2(#812)"));
        // A picker whose driving field is still empty prints a tip and cancels.
        assertEquals(List.of("tip: 请选择需求组织。", "f7 salesman cancelled"), r.run("f7 salesman"));
        assertEquals(List.of("tip: 请选择供应组织。", "f7 bomcode cancelled"), r.run("f7 bomcode"));
        assertEquals(List.of("tip: 请选物料。", "f7 configuredcode cancelled"), r.run("f7 configuredcode"));
        r.run("set customer 801");
        // Once the customer is set, only its address A1 is offered.
        assertTrue(r.run("f7 rcvaddr").get(0).endsWith(": A1(#811)"));
        r.run("set reqorg 1");
        assertTrue(r.run("f7 salesman").get(0).endsWith(": U1(#1001)"));
        r.run("set producttype \"A\"");
        r.run("set org 1");
        // The material list follows producttype: A gives M1 and B gives M2.
        assertTrue(r.run("f7 material").get(0).endsWith(": M1(#301)"));
        r.run("set producttype \"B\"");
        assertTrue(r.run("f7 material").get(0).endsWith(": M2(#302)"));
        r.run("set material 301");
        r.run("set supplyorg 1");
        assertTrue(r.run("f7 bomcode").get(0).endsWith(": BOM1(#601), BOM2(#602)"));
        r.run("set materialversion 351");
        // Setting materialversion 351 narrows the BOMs from both to BOM2.
        assertTrue(r.run("f7 bomcode").get(0).endsWith(": BOM2(#602)"));
        assertTrue(r.run("f7 configuredcode").get(0).endsWith(": CC1(#871)"));
        r.run("set projectcode 851");
        assertTrue(r.run("f7 wbscode").get(0).endsWith(": W1(#861)"));
        assertTrue(r.run("f7 orderstatus").get(0).endsWith(": S01(#11), S02(#12)"));
    }

    @Test
    void checkAndReserveLinksOpenTheirDetails() {
        r.run("open mps_orderpoolmodel pk=3000000001");
        // The order check link opens detail 701 as a modal, and "return null" closes it without a
        // value.
        assertEquals("opened mps_checkdetail pk=701 (Modal)", r.run("click ordercheckdetail").get(0));
        r.run("return null");
        // Record 3000000001 has no product check detail, so only the tip is printed.
        assertEquals(List.of("tip: 未找到检查详情数据，请重新检查后刷新处理。"), r.run("click productcheckdetail"));
        // The reserve link opens a list of reserve records filtered to this record's ids, while
        // record 3000000002 has none.
        assertEquals(List.of("opened bos_list of msmod_reserve_record (MainNewTabPage) filters [id in [9001, 9002]]"),
                r.run("click reservedetail"));
        r.run("open mps_orderpoolmodel pk=3000000002");
        assertEquals(List.of("tip: 未找到预留记录数据。"), r.run("click reservedetail"));
    }
}
