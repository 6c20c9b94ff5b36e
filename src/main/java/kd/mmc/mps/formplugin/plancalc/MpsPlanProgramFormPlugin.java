/*
 * Drives the replacement and capacity-analysis fields of the scheduling plan form. After binding,
 * the advanced replacement fields are shown and enabled only when replacement applies with split
 * scheme "A" and the advanced replacement licence is held, and the capacity fields follow the
 * isrccp_analysis flag. The capacity plan is picked through a text field whose click opens an
 * rccp_evaplan list. The close callback writes the chosen plan's name and id back, and
 * beforeBindData does the same for a stored id so the name shows on load.
 */
package kd.mmc.mps.formplugin.plancalc;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.formplugin.license.LicenseAdvancedReplaceHelper;

/**
 * 排程方案 插件
 *
 */
public class MpsPlanProgramFormPlugin extends AbstractFormPlugin {

    /** 高级替料相关字段 */
    private static final String[] ADVANCE_REPLACE_FIELDS = {"replacesppriority", "isfirstcalcindepend", "isreplaceoptimum"};
    /** 替料相关字段 */
    private static final String[] REPLACE_ABOUT_FIELDS = {"isreplace", "replaceratiosplit", "replacesppriority", "isfirstcalcindepend", "isreplaceoptimum"};

    // 产能集成常量
    private static final String RCCP_EVAPLAN_ENTITY = "rccp_evaplan";
    /**
     * Capacity fields that setRccpAnalysisFieldState enables or disables together.
     */
    private static final String[] RCCP_ANALYSIS_FIELDS = new String[] { "rccp_plan", "rccp_planid", "rccp_reqassstrategy", "isrccp_alter", "isrccp_reqoffsetday", "isrccp_adjustdate", "rccp_reqpriority" };

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding, so the view state reflects the loaded values, including the plan
        // name filled in by beforeBindData.
        this.setFieldEnableByAdvancedReplaceLicense();

        this.setRccpAnalysisFieldState();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 产能分析计划
        Long rccpPlanId = (Long) this.getModel().getValue("rccp_planid");
        if (rccpPlanId == null || rccpPlanId == 0) {
            // 没有维护，不处理
            return;
        }
        // The stored id is turned into the plan's name for display; if the plan no longer exists,
        // the name field keeps its value.
        this.setRccpValue("rccp_plan", "rccp_planid", rccpPlanId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldName = e.getProperty().getName();

        // Both fields feed the visibility rule, so either one re-runs the licence-gated check.
        if ("isreplace".equals(fieldName) || "replaceratiosplit".equals(fieldName)) {
            // 如果是高级替料许可鉴权开启了，则根据是否勾选应用替料字段，显示隐藏并设置高级替料相关字段
            this.setFieldEnableByAdvancedReplaceLicense();

        } else if ("isrccp_analysis".equals(fieldName)) {
            // 勾选了计划使用产能分析时
            this.getModel().setValue("rccp_planid", 0L);
            // Clearing the name re-enters this handler through the rccp_plan branch, which sets
            // the id to 0 again.
            this.getModel().setValue("rccp_plan", "");
            this.getModel().setValue("rccp_reqassstrategy", "A");
            this.getModel().setValue("isrccp_alter", true);
            this.getModel().setValue("isrccp_reqoffsetday", true);
            this.getModel().setValue("isrccp_adjustdate", true);
            this.getModel().setValue("rccp_reqpriority", null);

            // The defaults set above (strategy A, all three flags on, no priority) apply whichever
            // way the flag moved; the fields are then enabled only if it is now ticked.
            this.setRccpAnalysisFieldState();
        } else if ("rccp_plan".equals(fieldName)) {
            String rccpPlan = (String) this.getModel().getValue("rccp_plan");
            // A cleared plan name also drops the id, so beforeBindData will not fill it in again
            // on the next load.
            if (rccpPlan == null || rccpPlan.isEmpty()) {
                this.getModel().setValue("rccp_planid", 0L);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The click listener on rccp_plan makes beforeClick fire when the field is clicked, which
        // opens the plan list.
        TextEdit edit = (TextEdit) this.getControl("rccp_plan");
        edit.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();

        if ("rccp_plan".equals(fieldKey)) {
            this.showRccpListForm(fieldKey);
        }
    }

    /* --------------依赖产能分析计划单开始--------------------- */
    private void showRccpListForm(String actionId) {
        // actionId is "rccp_plan" here and comes back in closedCallBack to identify which lookup
        // returned.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(RCCP_EVAPLAN_ENTITY, false, 0);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(listShowParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 弹出产能分析计划单列表后回填所选计划
        if ("rccp_plan".equals(e.getActionId())) {
            // Return data is absent when the list is closed without a choice, and only the first
            // selected row is used.
            if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                Long primaryKeyValue = (Long) col.get(0).getPrimaryKeyValue();
                this.setRccpValue("rccp_plan", "rccp_planid", primaryKeyValue);
            }
        }
    }

    /**
     * Looks up the plan by id; a missing plan leaves both fields as they are, otherwise the
     * display field gets the plan name and the id field the given key.
     */
    private void setRccpValue(String displayField, String idField, Object primaryKeyValue) {
        QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(RCCP_EVAPLAN_ENTITY, "number,name", qFilter.toArray());
        if (dynamicObject == null) {
            return;
        }
        this.getModel().setValue(displayField, dynamicObject.getString("name"));
        this.getModel().setValue(idField, primaryKeyValue);
    }

    private void setRccpAnalysisFieldState() {
        boolean isrccpAnalysis = false;
        try {
            // Forms without the isrccp_analysis field throw here, so the flag stays false and the
            // capacity fields are disabled.
            isrccpAnalysis = (boolean) this.getModel().getValue("isrccp_analysis");
        } catch (Exception e) {
            // 当当前类型下没有该字段时，获取不到
        }
        this.getView().setEnable(isrccpAnalysis, RCCP_ANALYSIS_FIELDS);
    }

    /* --------------依赖产能分析计划单结束--------------------- */

    /**
     * 如果高级替料许可鉴权开启了，则根据是否勾选应用替料字段，显示隐藏并设置高级替料相关字段
     */
    private void setFieldEnableByAdvancedReplaceLicense() {

        // 判断是否存在所需字段，不存在则不需要做任何操作
        if (!havAdvancedReplaceField()) {
            // Nothing changes when any replacement field is missing from the entity.
            return;
        }

        // 是否应用替料
        boolean isreplace = (boolean) this.getModel().getValue("isreplace");
        // 替料比例分摊方案
        String replaceratiosplit = (String) this.getModel().getValue("replaceratiosplit");

        // 替料比例分摊方案为动态比例，且勾选了应用替料 才显示
        boolean enable = isreplace && "A".equals(replaceratiosplit);

        // For example, isreplace ticked with split scheme "B" gives false without asking for the
        // licence; with "A" the licence result decides.
        if (enable) {
            // 当可以显示时，再判断鉴权
            LicenseCheckResult checkResult = LicenseAdvancedReplaceHelper.getReplaceLicenseCheckResult();
            Boolean hasLicense = checkResult.getHasLicense();

            enable = hasLicense;
        }

        // 设置高级替料相关字段
        this.getView().setVisible(enable, ADVANCE_REPLACE_FIELDS);
        this.getView().setEnable(enable, ADVANCE_REPLACE_FIELDS);
    }

    /**
     * 判断是否存在所需字段，不存在则不需要做任何操作
     */
    private boolean havAdvancedReplaceField() {
        // All five replacement fields must exist, not only the three advanced ones, because the
        // rule also reads isreplace and replaceratiosplit.
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        for (String field : REPLACE_ABOUT_FIELDS) {
            if (dataEntityType.getProperty(field) == null) {
                return false;
            }
        }
        return true;
    }

}
