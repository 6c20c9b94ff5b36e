/*
 * Controls a calculation-log form that links to scheduling results. Depending on operatmode it
 * hides the detail and/or result toolbar buttons. The buttons open mps_schedulecalcdetail or
 * mps_scheduleplan as a list in a new main tab. Both go through getLinkQueryPkIdCollection, which
 * gathers the ids of records whose pls_operationno equals this log's number, so the opened list is
 * tied to this operation.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 计算界面的日志简单编辑
 */
public class CaculateMpsLogEdit extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "tbmain" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object operatmode = this.getModel().getValue("operatmode");
		// operatmode must be non-null here since toString is called on it; "report" hides both
		// buttons, the pending-orders text hides only the result button, and any other mode keeps
		// both visible.
		if ("report".equals(operatmode.toString())) {
			this.getView().setVisible(false, new String[] { "viewdetail","viewresulut"});// 计划报告时不显示排产明细和排产结果
		} else if (ResManager.loadKDString("待排产订单", "scheduledataList_33", "mmc-mps-formplugin", new Object[0]).equals(operatmode.toString())) {
			this.getView().setVisible(false, new String[] { "viewresulut"});// 待排产订单时不显示排产结果
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		if ("viewdetail".equals(itemKey)) {
			ListShowParameter formShowParameter = new ListShowParameter();
			formShowParameter.setBillFormId("mps_schedulecalcdetail");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			LinkQueryPkIdCollection linkQueryPkIds = getLinkQueryPkIdCollection("mps_schedulecalcdetail");
			// When no linked record exists, the id 0 is put in the set and the not-found
			// description is attached, so the list is still opened with a non-empty link set and
			// an explanatory text.
			if (linkQueryPkIds.isEmpty()) {
				linkQueryPkIds.add(new LinkQueryPkId(0l));   
				formShowParameter.setLinkQueryDescription(
						ResManager.loadKDString("未找到关联数据", "CaculateLogEdit_4", "mpscmm-msplan-formplugin", new Object[0]));
			}
			formShowParameter.setLinkQueryPkIdCollection(linkQueryPkIds);
			getView().showForm(formShowParameter);
		} else if ("viewresulut".equals(itemKey)) {
			ListShowParameter formShowParameter = new ListShowParameter();
			formShowParameter.setBillFormId("mps_scheduleplan");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			LinkQueryPkIdCollection linkQueryPkIds = getLinkQueryPkIdCollection("mps_scheduleplan");
			if (linkQueryPkIds.isEmpty()) {
				linkQueryPkIds.add(new LinkQueryPkId(0l));    
				formShowParameter.setLinkQueryDescription(
						ResManager.loadKDString("未找到关联数据", "CaculateLogEdit_4", "mpscmm-msplan-formplugin", new Object[0]));
			}
			formShowParameter.setLinkQueryPkIdCollection(linkQueryPkIds);
			getView().showForm(formShowParameter);
		}
	}
	
	/**
	 * Queries entityName for every record whose pls_operationno equals this form's number field
	 * and wraps each id as a LinkQueryPkId; an unmatched number gives an empty collection, which
	 * both callers then fill with id 0.
	 */
	private LinkQueryPkIdCollection getLinkQueryPkIdCollection(String entityName) {
		LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
		List<QFilter> filters = new ArrayList<>();
		QFilter qFilter = new QFilter("pls_operationno", "=", getModel().getValue("number"));
		filters.add(qFilter);
		DynamicObjectCollection billList = QueryServiceHelper.query(entityName,
				"id", filters.toArray(new QFilter[0]));
		List<LinkQueryPkId> idList = billList.stream().map(bill -> new LinkQueryPkId(bill.getLong("id"))).collect(Collectors.toList());
		linkQueryPkIds.addAll(idList);
		return linkQueryPkIds;
	}
}
