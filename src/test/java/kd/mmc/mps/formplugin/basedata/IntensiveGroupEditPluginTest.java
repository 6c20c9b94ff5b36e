/*
 * Drives the mps_intensivegroup form through Scenario commands against basedata/data.json and
 * checks the lines the form prints. JUnit makes a new instance for each test, so each test starts
 * with a fresh Scenario.
 */
package kd.mmc.mps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.formplugin.Scenario;

class IntensiveGroupEditPluginTest {
    private final Scenario s = new Scenario("basedata/data.json");

    @Test
    void picksFeatureValueThroughSelectorAndRejectsDuplicate() {
        List<String> out = s.run("open mps_intensivegroup", "addrow entryentity", "select entryentity 0", "click entryvalue");
        // Without a feature definition on the row, clicking the value field only shows a tip.
        assertTrue(out.contains("tip: 请先录入特征值定义。"));
        out = s.run("set featureid#0 81", "select entryentity 0", "click entryvalue");
        // Once featureid is set, the click opens the feature value selector modally and passes it
        // an entryid.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("opened mpdm_featurevalselector (Modal)") && l.contains("entryid=812")));
        out = s.run("return {\"datas\":[{\"entryvalue\":\"RED\",\"entryvaluename\":\"红\",\"entryid\":811}]}");
        assertTrue(out.contains("entryentity#0.entryvalueid = 811"));
        // A second row with the same feature and value as row 1 is rejected, and its entryvalue
        // stays empty.
        out = s.run("addrow entryentity", "set featureid#1 81", "select entryentity 1", "click entryvalue",
                "return {\"datas\":[{\"entryvalue\":\"RED\",\"entryvaluename\":\"红\",\"entryid\":811}]}");
        assertTrue(out.contains("tip: 当前行与第1行特征定义编码加特征值编码相同，请重新选择。"));
        assertEquals("", s.value("entryvalue", 1));
    }

    @Test
    void clearsDependentValueFields() {
        s.run("open mps_intensivegroup", "addrow entryentity", "set featureid#0 81", "set entryvalue#0 \"RED\"",
                "set entryvaluename#0 \"红\"", "set entryvalueid#0 811");
        List<String> out = s.run("set entryvalue#0 \"\"");
        // Clearing the value clears its name and resets its id to 0; changing featureid then
        // clears the value and its id.
        assertTrue(out.contains("entryentity#0.entryvaluename = ") && out.contains("entryentity#0.entryvalueid = 0"));
        s.run("set entryvalue#0 \"RED\"", "set entryvalueid#0 811");
        out = s.run("set featureid#0 82");
        assertTrue(out.contains("entryentity#0.entryvalue = ") && out.contains("entryentity#0.entryvalueid = 0"));
    }

    @Test
    void showsMaterialOrSeriesByType() {
        List<String> out = s.run("open mps_intensivegroup");
        // The default type shows material and hides series; type "1" reverses both.
        assertTrue(out.contains("hide: series") && out.contains("must-input: material"));
        out = s.run("set type \"1\"");
        assertTrue(out.contains("hide: material, materialname") && out.contains("must-input: series"));
    }

    @Test
    void hidesFeaturesUsedInRows() {
        List<String> out = s.run("open mps_intensivegroup", "addrow entryentity", "set featureid#0 81", "addrow entryentity", "f7 featureid#1");
        // The F7 list of row 1 leaves out feature 81, which row 0 already uses, so only F-SIZE
        // remains.
        assertTrue(out.contains("f7 featureid -> pdm_featuredefinition where [id not in [81]]: F-SIZE(#82)"));
    }
}
