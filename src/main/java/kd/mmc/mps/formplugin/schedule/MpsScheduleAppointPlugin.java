/*
 * Lets the user pick a work center and/or a production date for planned-order scheduling and hands
 * the choice back to the opening form. The work-center picker is limited by the base-data filter
 * of the org passed in the custom parameter "org". The change operation packs the chosen values
 * into a map serialized to Base64 for returnDataToParent.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 计划订单排产
 */
public class MpsScheduleAppointPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String WORKCENTRE = "workcentre";
	private static final String CHANGE = "change";
	private static final String DATE = "date";
	
	@Override
	public void registerListener(EventObject eo) {
		super.registerListener(eo);
		BasedataEdit workcentre = this.getControl(WORKCENTRE);
		workcentre.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		String key = op.getOperateKey();
		if (CHANGE.equals(key)) {
			// At least one of the two values is required; with both empty the user gets a tip and
			// nothing is returned, while either one alone is enough.
			if (getModel().getValue(WORKCENTRE) == null && getModel().getValue(DATE) == null) {
				this.getView().showTipNotification(ResManager.loadKDString("指定工作中心和指定生产日期不能同时为空。", 
						"MpsScheduleAppointPlugin_1", "mmc-mps-formplugin", new Object[0]));
				return;
			}
			
			// Only keys that have values are put in: workcenter holds the selected work center's
			// id as a long, not the object, and date holds the raw field value, so a missing key
			// means that choice was left empty.
			Map<String, Object> returnMessage = new HashMap<>(8);
			DynamicObject value = (DynamicObject) getModel().getValue(WORKCENTRE);
			if (value != null) {
				long id = value.getLong("id");
				returnMessage.put("workcenter", id);
			}
			Object date = getModel().getValue(DATE);
			if (date != null) {
				returnMessage.put("date", date);
			}
			this.getView().returnDataToParent(SerializationUtils.serializeToBase64(returnMessage));
		}	
	}	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		String key = args.getProperty().getName();
		if (WORKCENTRE.equals(key)) {
			// The org custom param must be present and hold a numeric id, since it is parsed with
			// Long.parseLong; the resulting base-data filter is added to the list's existing
			// filters rather than replacing them.
			Object org = this.getView().getFormShowParameter().getCustomParam("org");
			QFilter mpdm_workcentre = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre",
					Long.valueOf(Long.parseLong(org.toString())));
			ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(mpdm_workcentre);
		}
	}
}
