/*
 * Checks the calculation-parameter form, the two scheme lists and the kitting dialog on the
 * proplan data, with the data loaded anew for user 1 before each test. Tests set an org, open
 * forms, set fields and answer confirmations. They then compare the printed lines, field values
 * rendered by Values.show, and stored flags such as isdefaultsche.
 */
package kd.mmc.mps.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Runner;
import host.Values;
import host.View;

class ProplanSchemeFormsTest {
    /**
     * Created anew for each test, so store changes never carry over between tests.
     */
    private Runner r;

    @BeforeEach
    void setUp() {
        r = new Runner();
        r.run("data src/test/resources/proplan/proplan.json");
        r.run("user 1");
    }

    private String value(String field) {
        return Values.show(r.view().getModel().getValue(field));
    }

    private boolean isDefault(String entity, long id) {
        return Values.toBoolean(r.store().row(entity, id).get("isdefaultsche"));
    }

    @Test
    void calcParamDefaultsToProducingOrgAndItsDefaultScheme() {
        // Under org 300 the producing org defaults to O1 (#100), and its default scheme PD1 fills
        // plandays 10, planlockdays 3 and order model OM1.
        r.run("org 300");
        r.run("open workspace");
        List<String> out = r.run("open mps_proplanparamset parent=\"workspace\"");
        assertTrue(out.containsAll(List.of("produceorg = O1(#100)", "proplansch = PD1(#801)", "plandays = 10", "planlockdays = 3",
                "ordermodel = OM1(#901)", "name = 排产计划方案快照数据。", "client planlockdays metadata {\"item\":{\"max\":10,\"maxm\":\"]\",\"min\":0}}")));
        assertTrue(out.stream().anyMatch(s -> s.startsWith("proplandate.mindate = ")));
        // The workspace cache keeps this form's page id under page1.
        assertEquals(r.view().getPageId(), ((View) r.view().getParentView()).getPageCache().get("page1"));
        // The scheme picker lists schemes with ctrlstrategy 5 or created by org 100.
        assertTrue(r.run("f7 proplansch").get(0).endsWith("where [ctrlstrategy = 5 or (createorg_id = 100)]: PD1(#801), PD2(#802), PD4(#804), PD5(#805)"));
    }

    @Test
    void calcParamSwitchesSchemeOnlyAfterConfirm() {
        r.run("org 100");
        r.run("open mps_proplanparamset");
        // Changing the producing org fills its scheme PD3 and 7 plan days at once, before any
        // answer is given.
        List<String> out = r.run("set produceorg 200");
        assertTrue(out.containsAll(List.of("proplansch = PD3(#803)", "plandays = 7")));
        r.run("answer yes");
        // A manual change of scheme asks first; answering no keeps PD3 and its 7 plan days.
        assertTrue(r.run("set proplansch 802").get(0).startsWith("confirm [YesNo]: 切换排产计划方案"));
        r.run("answer no");
        assertEquals("PD3(#803)", value("proplansch"));
        assertEquals("7", value("plandays"));
        r.run("set proplansch 802");
        r.run("answer yes");
        assertEquals("20", value("plandays"));
        assertEquals("OM2(#902)", value("ordermodel"));
        // Clearing the scheme empties the fields it filled and sets ischange.
        r.run("set proplansch null");
        assertEquals("null", value("plandays"));
        assertEquals("null", value("ordermodel"));
        assertEquals("true", value("ischange"));
    }

    @Test
    void calcParamSaveChecksPermissionThenResetsCalendar() {
        r.run("org 999");
        r.run("open workspace");
        r.run("open mps_proplanparamset parent=\"workspace\" pk=8001");
        r.run("set planlockdays 2");
        List<String> out = r.run("click bar_save");
        // Under org 999 the save is refused on permission and nothing is saved, though createorg
        // has been filled.
        assertTrue(out.containsAll(List.of("createorg = O1(#100)", "error: 当前用户没有“save”的操作权限。")));
        assertTrue(out.stream().noneMatch(s -> s.startsWith("saved")));
        r.run("org 100");
        out = r.run("click bar_save");
        // A successful save resets ischange and deletes calendar row 9001, while 9002 is present
        // afterwards.
        assertTrue(out.containsAll(List.of("ischange = false", "deleted mps_prodctcalandcapacity #9001")));
        assertTrue(r.store().row("mps_prodctcalandcapacity", 9002L) != null);
        View workspace = (View) r.view().getParentView();
        // The saved parameter id is passed to the workspace cache.
        assertEquals("8001", workspace.getPageCache().get("computparamid"));
        r.run("set planlockdays 1");
        assertEquals(List.of("closed mps_proplanparamset"), r.run("close").subList(0, 1));
        r.run("open mps_proplanparamset parent=\"workspace\" pk=8001");
        // close_ext also closes the parent workspace.
        assertTrue(r.run("op close_ext").contains("closed workspace"));
    }

    @Test
    void schemeFormLimitsPickersAndLockDays() {
        r.run("open mps_prodschedulplandef pk=801");
        // Scheme 801's pickers are limited to business entity 950.
        assertTrue(r.run("f7 ordermodel").get(0).endsWith("where [businessentity.id = 950, fieldtype = 'mps']: OM1(#901)"));
        assertTrue(r.run("f7 requirepriomodel").get(0).endsWith("where [demandbill.id = 950]: RP1(#961)"));
        // Lock days may not exceed plan days and need plan days to be set: with plandays 2, lock
        // days become 2; with no plandays, 4 is refused; with 8, 4 is kept.
        assertTrue(r.run("set plandays 2").containsAll(List.of("tip: 计划锁定天数不能大于计划编制天数。", "planlockdays = 2")));
        r.run("set plandays null");
        assertTrue(r.run("set planlockdays 4").containsAll(List.of("tip: 请先输入计划编制天数。", "planlockdays = null")));
        r.run("set plandays 8");
        assertTrue(r.run("set planlockdays 4").contains("planlockdays = 4"));
        r.run("set ordermodel 902");
        // Switching back to OM1 fills the entry grid with its two data sources, and clearing the
        // model empties the grid.
        List<String> out = r.run("set ordermodel 901");
        assertTrue(out.containsAll(List.of("entryentity.rows = 2", "entryentity#0.datasourcenum = DC1(#1101)", "entryentity#1.sourcedocumenttype = 计划订单")));
        assertTrue(r.run("set ordermodel null").contains("entryentity.rows = 0"));
    }

    @Test
    void planSchemeListSetsOneDefaultPerOrg() {
        r.run("list mps_proplanschdef");
        r.run("select billlistap 0 1");
        // setdefault takes exactly one row that is audited, enabled and not already the default.
        assertTrue(r.run("op setdefault").contains("tip: 仅允许选择1条数据执行“设置默认方案”操作。"));
        r.run("select billlistap 3");
        assertTrue(r.run("op setdefault").contains("tip: 请选择已审核且可用且默认方案等于否的数据执行“设置默认方案”操作。"));
        r.run("select billlistap 1");
        // Row 1 asks before replacing the org's default PS1; answering yes moves the default from
        // 701 to 702, while row 2 (703) is set with no answer.
        assertTrue(r.run("op setdefault").contains("confirm [YesNo]: 当前组织已经设置默认方案（编码：PS1），是否需要设置新的默认方案？"));
        assertFalse(isDefault("mps_proplanschdef", 702));
        r.run("answer yes");
        assertTrue(isDefault("mps_proplanschdef", 702));
        assertFalse(isDefault("mps_proplanschdef", 701));
        r.run("select billlistap 2");
        r.run("op setdefault");
        assertTrue(isDefault("mps_proplanschdef", 703));
    }

    @Test
    void scheduleSchemeListReplacesEnabledDefaultsAfterConfirm() {
        r.run("list mps_prodschedulplandef");
        r.run("select billlistap 1");
        // Answering yes clears 801 and makes 802 the default, and row 3 (804) then becomes a
        // default without an answer.
        assertTrue(r.run("op setdefault").contains("confirm [YesNo]: 当前组织已经设置默认方案（编码：PD1），是否需要设置新的默认方案？"));
        assertFalse(isDefault("mps_prodschedulplandef", 805));
        assertTrue(isDefault("mps_prodschedulplandef", 801));
        r.run("answer yes");
        assertFalse(isDefault("mps_prodschedulplandef", 801));
        assertTrue(isDefault("mps_prodschedulplandef", 802));
        r.run("select billlistap 3");
        r.run("op setdefault");
        assertTrue(isDefault("mps_prodschedulplandef", 804));
    }

    @Test
    void schemeListsSetNoNewDefaultWhenTheUserDeclines() {
        // Org 100 has an enabled and a disabled default in both lists.
        for (String entity : List.of("mps_proplanschdef", "mps_prodschedulplandef")) {
            // Each list gets the same setdefault on row 1, and each confirmation is declined.
            r.run("list " + entity);
            r.run("select billlistap 1");
            r.run("op setdefault");
            r.run("answer no");
        }
        assertFalse(isDefault("mps_proplanschdef", 702));
        assertTrue(isDefault("mps_proplanschdef", 701));
        assertFalse(isDefault("mps_prodschedulplandef", 802));
        assertTrue(isDefault("mps_prodschedulplandef", 801));
    }

    @Test
    void kittingDialogReturnsChoiceOrOrgDefaultAndKeepsOneSetting() {
        r.run("open mps_proplankitset org=100 kittinganalysiscon=\"301\"");
        // The dialog preselects the passed template, and btnok with the template cleared returns
        // nothing.
        assertEquals("K1(#301)", value("kittinganalysiscon"));
        r.run("set kittinganalysiscon null");
        r.run("click btnok");
        assertNull(r.view().getReturnData());
        r.run("set kittinganalysiscon 302");
        View dialog = r.view();
        r.run("click btnok");
        assertEquals(Map.of("org", 100L, "kittinganalysiscon", 302L), dialog.getReturnData());
        r.run("open mps_proplankitset org=100");
        dialog = r.view();
        // btndefault deletes org 100's stored setting 401 and still returns template 302, while
        // org 200 gets no return data.
        assertTrue(r.run("click btndefault").contains("deleted mps_proplankitset #401"));
        assertEquals(Map.of("org", 100L, "kittinganalysiscon", 302L), dialog.getReturnData());
        r.run("open mps_proplankitset org=200");
        dialog = r.view();
        r.run("click btndefault");
        assertNull(dialog.getReturnData());
        r.run("open mps_proplankitset org=100 kittinganalysiscon=\"303\"");
        // Saving leaves a single kitting setting row in the store.
        r.run("op save");
        assertEquals(1, r.store().rows("mps_proplankitset").size());
    }

    @Test
    void kittingDialogSaveThatFailsKeepsTheOrgsSetting() {
        r.run("open mps_proplankitset org=100");
        // A save without a template fails and keeps setting 401.
        assertEquals(List.of("error: 请填写必录项：kittinganalysiscon"), r.run("op save"));
        assertTrue(r.store().row("mps_proplankitset", 401L) != null);
    }

    @Test
    void kittingTemplateListIgnoresProductionDomain() {
        // The productiondomain filter does not narrow the list, so all three templates are listed.
        assertTrue(r.run("list mpdm_kittinganalysiscon filter=[\"productiondomain\",\"=\",\"1\"]").contains("list mpdm_kittinganalysiscon: K1(#301), K2(#302), K3(#303)"));
    }
}
