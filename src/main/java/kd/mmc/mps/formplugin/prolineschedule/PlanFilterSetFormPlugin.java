/*
 * Lets the user build a filter over mps_schedulplan_s and keeps it as JSON in the filtersave_tag
 * field. Before binding, the grid is pointed at that entity, and after binding any saved JSON is
 * restored into the grid. On save, the grid's current condition is serialized into the field
 * before the operation runs, so it is persisted with the record. After a successful save from an
 * mps_scheduleplanhandler parent, the parent is notified and this form closes.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class PlanFilterSetFormPlugin extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		FilterGrid filter = (FilterGrid) this.getView().getControl("filtergridap");
		// 设置过滤框实体
		if (filter != null) {
			// The entity must be set before binding so the grid can list that entity's fields.
			filter.setEntityNumber("mps_schedulplan_s");
		}
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		String filtersave_tag = (String) this.getModel().getValue("filtersave_tag");
		FilterCondition filterCondition = null;
		// An empty tag leaves the grid with no preset condition.
		if (StringUtils.isNotEmpty(filtersave_tag)) {
			filterCondition = SerializationUtils.fromJsonString(filtersave_tag, FilterCondition.class);
		}
		FilterGrid filter = (FilterGrid) this.getView().getControl("filtergridap");
		if (filter != null && filterCondition != null) {
			filter.SetValue(filterCondition);
			filter.getFilterGridState();
		}
		super.afterBindData(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// Serializing here, before the save runs, puts the JSON into the model in time to be
		// written.
		if ("save".equals(operateKey)) {
			FilterCondition filter = this.getFilter();
			serializationFilter(filter);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// A failed save skips this block, so the form stays open for correction.
		if ("save".equals(operateKey) && operationResult.isSuccess()) {
			IFormView parentView = this.getView().getParentView();
			// When opened from any other parent, nothing is notified and the form is not closed
			// automatically.
			if (parentView != null
					&& "mps_scheduleplanhandler".equals(parentView.getFormShowParameter().getFormId())) {
				parentView.showSuccessNotification(ResManager.loadKDString("过滤条件保存成功。", "PlanFilterSetFormPlugin_0", "mmc-mps-formplugin", new Object[0]));
				// Sending the parent's actions delivers the notification just queued on it before
				// this view closes.
				this.getView().sendFormAction(parentView);
				this.getView().close();
			}
		}

	}

	/**
	 * 固化filter
	 * 
	 * @param filter
	 */
	private void serializationFilter(FilterCondition filter) {
		// A null filter, meaning no grid control, leaves the previously saved tag unchanged.
		if (filter != null) {
			String filterJson = SerializationUtils.toJsonString(filter);
			this.getModel().setValue("filtersave_tag", filterJson);
		}
	}

	/**
	 * 获取面板填写的Filter
	 */
	private FilterCondition getFilter() {
		// Returns null when the form has no filter grid control.
		FilterGrid filter = (FilterGrid) this.getView().getControl("filtergridap");
		FilterCondition filterCondition = null;
		if (filter != null) {
			FilterGrid.FilterGridState filterGridState = filter.getFilterGridState();
			filterCondition = filterGridState.getFilterCondition();
		}
		return filterCondition;
	}

}
