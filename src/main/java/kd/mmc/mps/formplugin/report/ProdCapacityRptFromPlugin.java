/*
 * Drives the production-capacity report form. After data binding it preselects the newest
 * assessment log whose run type is CAPASSESS and calculate status is A. It limits the work-center
 * picker to work centers that appear in at least one mps_wc_capability record. Before each query
 * it drops the current user's stored grid setting under a fixed key.
 */
package kd.mmc.mps.formplugin.report;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ProdCapacityRptFromPlugin extends AbstractReportFormPlugin {
	// F7下拉框
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// 工作中心F7过滤
		BasedataEdit workCenterEdit = getControl("f_workcenter");
        workCenterEdit.addBeforeF7SelectListener(this::beforeFilterWorkCenterF7Select);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.setDefaultCapAssLogFilter();
	}
	
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		
		// 清除key为mps_prodcapacityrpt_reportlistap_gridConfig的设置缓存
		String configKey = "mps_prodcapacityrpt_reportlistap_gridConfig";
		// The request context holds the user id as a numeric string, which Long.parseLong converts
		// for the config service; this runs before every query, not only the first.
		UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), configKey);
	}
	
	private void setDefaultCapAssLogFilter() {
		QFilter[] filters = new QFilter[] {
			new QFilter("runtype", "=", "CAPASSESS"),
			new QFilter("calculatestatus", "=", "A")
		};
		
		// 查找运行类型为能力评估、计算状态为A的最新评估日志
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mps_cap_assesscalc_log", "id", filters, "startdate desc")) {
			// The query sorts by startdate descending, so the first row is the most recently
			// started matching log; only that row is read, and when none match the field keeps its
			// previous value.
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long logId = row.getLong("id");
				this.getModel().setValue("f_capasslog", logId);
				// 刷新评估日志、评估规划和评估类型的显示
				this.getView().updateView("f_capasslog");
				this.getView().updateView("f_capassplan");
				this.getView().updateView("f_assesstype");
				
			}
		}
	}
	
	// 工作中心F7过滤
	private void beforeFilterWorkCenterF7Select(BeforeF7SelectEvent e) {
		// 取出所有能力清单对应的工作中心
		DynamicObjectCollection wcCapList = QueryServiceHelper.query("mps_wc_capability", "id, workcenter", null);
		if (wcCapList.isEmpty()) {
			e.addCustomQFilter(new QFilter("1", "!=", 1)); // 没有能力清单时不显示任何工作中心
			return;
		}
		
		// Several capability records can share a work center, so ids are de-duplicated before
		// building the in filter; e.g. records pointing to 10, 10 and 12 yield [10, 12].
		List<Long> workcenterIdList = wcCapList.stream().map(wcCap -> wcCap.getLong("workcenter")).distinct().collect(Collectors.toList());
		e.addCustomQFilter(new QFilter("id", "in", workcenterIdList));
	}
}
