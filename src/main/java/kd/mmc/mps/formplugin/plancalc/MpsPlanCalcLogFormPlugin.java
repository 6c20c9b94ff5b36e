/*
 * Before the log form binds data, looks up the rccp_calculate_log record whose id is stored in
 * rccp_analysislogid and shows its number in rccp_analysislog.
 */
package kd.mmc.mps.formplugin.plancalc;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 排程计算插件
 *
 */
public class MpsPlanCalcLogFormPlugin extends AbstractFormPlugin {

    // 产能集成常量
    private static final String RCCP_CALCULATE_LOG_ENTITY = "rccp_calculate_log";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Long rccpAnalysisLogId = (Long) this.getModel().getValue("rccp_analysislogid");
        // A null or zero id means no capacity log is linked, so the display field is left
        // untouched; the same happens when no record has that id.
        if (rccpAnalysisLogId == null || rccpAnalysisLogId == 0) {
            // 没有维护，不处理
            return;
        }

        QFilter qFilter = new QFilter("id", "=", rccpAnalysisLogId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(RCCP_CALCULATE_LOG_ENTITY, "number", qFilter.toArray());
        if (dynamicObject != null) {
            this.getModel().setValue("rccp_analysislog", dynamicObject.getString("number"));
        }
    }
}
