/*
 * Backs a scheduling dialog that edits a run plan made of an optional expiry date, a repeat flag,
 * and a repeat type that is weekly ("0"), monthly ("1") or a Quartz cron expression ("2"). When
 * opened with an "id" custom parameter, the plan is loaded from mps_orderpoolrunplan and its
 * stored day lists are turned back into checkbox values. Changing the repeat flag or the repeat
 * type clears those checkboxes and changes which fields are mandatory. On OK the cron is checked,
 * the form values are gathered into a map tagged with op 0 and returned to the parent view, while
 * Cancel returns only op 2.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.util.CalSetingUtils;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

public class SpiltArchiveSchPlugin extends AbstractBillPlugIn {

	private static final String BTNCANCEL = "btncancel";
	private static final String BTNOK = "btnok";
	private static final String BTNRUNNING = "btnrunning";

	/**
	 * Checkbox field keys for days 1 to 31 of a month; getDays strips the leading "m", so "m15"
	 * yields "15", and initData rebuilds the key the same way from the stored list.
	 */
	private static final String[] MONTHDAY = { "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12",
			"m13", "m14", "m15", "m16", "m17", "m18", "m19", "m20", "m21", "m22", "m23", "m24", "m25", "m26", "m27",
			"m28", "m29", "m30", "m31" };

	/**
	 * Checkbox field keys for weekdays, with day7 listed first; getDays strips the three-letter
	 * prefix, so "day7" yields "7".
	 */
	private static final String[] WEEKDAY = { "day7", "day1", "day2", "day3", "day4", "day5", "day6" };

	private static final String PREDTIME = "predtime";

	private static final String REPEAT = "repeat";

	private static final String LOSEDATE = "losedate";

	private static final String REPEATTYPE = "repeattype";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter p = this.getView().getFormShowParameter();
		Map<String, Object> params = p.getCustomParams();
		// Without an id the form opens as a new blank plan and nothing is loaded.
		if (params.get("id") == null)
			return;
		Object pk = params.get("id");
		this.initData(pk);
	}

	private void initData(Object pk) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "mps_orderpoolrunplan");
		IDataModel model = this.getModel();
		model.setValue(PREDTIME, obj.get(PREDTIME));
		model.setValue(REPEAT, obj.get(REPEAT));
		model.setValue(LOSEDATE, obj.get(LOSEDATE));
		// Day and cron fields are only filled for repeating plans, and the repeat type string
		// picks which stored column is split back into field values.
		if (obj.getBoolean(REPEAT)) {
			model.setValue(REPEATTYPE, obj.getString(REPEATTYPE));
			if ("0".equals(obj.getString(REPEATTYPE))) {
				String str = obj.getString("daysofweek");
				// For a stored value of "1,3" this sets day1 and day3 to true; each element is
				// used as it stands, so the stored list has to hold bare numbers without spaces to
				// match a field key.
				String[] arr = str.split(",");
				for (int i = 0; i < arr.length; i++) {
					model.setValue("day" + arr[i], Boolean.TRUE);
				}
			} else if ("1".equals(obj.getString(REPEATTYPE))) {
				String str = obj.getString("daysofmon");
				String[] arr = str.split(",");
				for (int i = 0; i < arr.length; i++) {
					model.setValue("m" + arr[i], Boolean.TRUE);
				}
			} else {
				model.setValue("cronplan", obj.getString("cron"));
			}
		}
	}

	private void clearMonthData() {
		for (String m : MONTHDAY)
			getModel().setValue(m, Boolean.FALSE);
	}

	private void clearWeekData() {
		for (String w : WEEKDAY) {
			getModel().setValue(w, Boolean.FALSE);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control btn = (Control) evt.getSource();
		Map<String, Object> params = new HashMap<>();
		switch (btn.getKey()) {
		case BTNOK:
			// checkCron passes any type other than cron, so for weekly or monthly plans only the
			// day checks in validOp can stop the OK button.
			if (!checkCron(this.getModel().getValue("cronplan").toString()))
				return;// 检查cron表达式是否设定正确
			// params is filled by validAndInit and tagged with op 0 before it is returned; when
			// validation fails, the dialog stays open with an error shown.
			if (this.validOp(params, 0)) {
				this.getView().returnDataToParent(params);
				this.getView().close();
			}
			break;

		case BTNCANCEL:
			// Cancel returns a map holding only op 2, so the parent can tell it apart from an OK
			// result.
			params.put("op", 2);
			this.getView().returnDataToParent(params);
			this.getView().close();
			break;
		default:
			break;
		}

	}

	/**
	 * Reads each checkbox in order and keeps the numeric suffix of each ticked key; the cast
	 * unboxes the field value, so every key in label has to hold a boolean.
	 */
	private List<String> getDays(String[] label, boolean isWeek) {
		List<String> days = new ArrayList<>();
		int sub = isWeek ? 3 : 1;
		for (String element : label) {
			boolean day = (boolean) (this.getModel().getValue(element));
			if (day)
				days.add(element.substring(sub));
		}
		return days;
	}

	private List<String> getDaysOfMonth() {
		return this.getDays(MONTHDAY, false);
	}

	private List<String> getDaysOfWeek() {
		return this.getDays(WEEKDAY, true);
	}

	private boolean isMust(String t) {
		return Integer.parseInt(t) == 1;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();

		switch (propertyName) {
		case LOSEDATE:
			// A new expiry date for which CalSetingUtils.compare against the current moment
			// returns zero or less is cleared; clearing fires this handler again with null, which
			// then does nothing.
			Date lost = (Date) e.getChangeSet()[0].getNewValue();
			if (null != lost && CalSetingUtils.compare(lost, new Date(System.currentTimeMillis())) <= 0) {
				this.getModel().setValue(LOSEDATE, null);
			}
			break;
		case REPEAT:
			boolean repeated = (boolean) e.getChangeSet()[0].getNewValue();
			this.repeatedChanged(repeated);
			break;

		case REPEATTYPE:
			this.repeattypechg(e.getChangeSet()[0].getNewValue());
			break;
		/* cron支持 */
		case "cronplan":
			// The result is ignored here: the check only shows an error notification, and the OK
			// button repeats it to block confirmation.
			this.checkCron(e.getChangeSet()[0].getNewValue().toString());

			break;

		}
	}

	/**
	 * Returns true without checking unless the repeat type is "2". The expression must first parse
	 * under Quartz rules, and then the first two Quartz fire times decide the period: "0 * * * *
	 * ?" fires 60000 ms apart and passes, while "* * * * * ?" fires 1000 ms apart and is rejected.
	 * Any exception shows a separate error and returns false.
	 */
	private boolean checkCron(String cron) {
		if (this.getModel().getValue("repeattype") == null)
			return true;
		if (!"2".equals(this.getModel().getValue("repeattype").toString()))
			return true;
		try {
			CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
			parser.parse(cron);
			// 校验周期是否可接受 不允许低于分钟级别
			CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
			cronTriggerImpl.setCronExpression(cron);
			List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
			long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
			if (leadTime >= (60 * 1000)) {
				return true;
			} else {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("cron表达式的周期设置有误，只支持分钟级别的周期。",
								"CalSettingUIPlugin_0", "mmc-mps-formplugin", new Object[0]));
				return false;
			}

		} catch (Exception e) {
			this.getView().showErrorNotification(ResManager.loadKDString("cron表达式设置错误，请修改。",
					"CalSettingUIPlugin_1", "mmc-mps-formplugin", new Object[0]));
			return false;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(BTNOK, BTNRUNNING, BTNCANCEL);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	/**
	 * Turning repeat on makes the repeat type mandatory; in both directions every weekday and
	 * month-day checkbox is reset, so old selections never carry over.
	 */
	private void repeatedChanged(boolean repeated) {
		ComboEdit te = (ComboEdit) this.getView().getControl(REPEATTYPE);
		te.setMustInput(repeated);

		this.clearWeekData();
		this.clearMonthData();
	}

	/**
	 * Changing the type wipes the day checkboxes and the cron text, then makes the cron field
	 * mandatory only for type "2".
	 */
	private void repeattypechg(Object repeattypeObj) {
		this.clearWeekData();
		this.clearMonthData();
		this.getModel().setValue("cronplan", "");
		String repeattype = repeattypeObj != null ? repeattypeObj.toString() : "";
		if ("2".equals(repeattype)) {
			TextEdit te = (TextEdit) this.getView().getControl("cronplan");
			te.setMustInput(true);
		}
		else {
			TextEdit te = (TextEdit) this.getView().getControl("cronplan");
			te.setMustInput(false);
		}
		
	}

	private void setCustomState(boolean isMust) {
		TimeEdit time = (TimeEdit) this.getView().getControl(PREDTIME);
		time.setMustInput(isMust);

		this.getModel().setValue(PREDTIME, Integer.valueOf(-1));
		this.getView().setEnable(Boolean.valueOf(isMust), PREDTIME);
	}

	private boolean validAndInit(Map<String, Object> params) {
		IDataModel model = this.getModel();
		if (!this.validDays())
			return false;
		// The running type is always "2" for plans confirmed from this dialog.
		params.put("runningtype", "2");
		params.put(LOSEDATE, model.getValue(LOSEDATE));

		params.put(REPEATTYPE, model.getValue(REPEATTYPE));
		params.put(PREDTIME, model.getValue(PREDTIME));
		params.put(REPEAT, model.getValue(REPEAT));

		// 加入cron保存
		params.put("cronplan", model.getValue("cronplan"));

		// Both day lists are sent whatever the repeat type; because type changes clear the
		// checkboxes, the list for the unselected type is empty.
		params.put("daysofweek", this.getDaysOfWeek());
		params.put("daysofmon", this.getDaysOfMonth());
		return true;
	}

	/**
	 * Only repeating plans are checked. A type must be chosen, and the weekly or monthly type
	 * needs at least one ticked day; cron plans are checked by checkCron instead.
	 */
	private boolean validDays() {
		IDataModel model = this.getModel();
		boolean repeat = (boolean) (model.getValue(REPEAT));
		if (repeat) {
			String repeattype = (String) (model.getValue(REPEATTYPE));
			if (repeattype == null || ("".equals(repeattype))) {
				this.getView().showErrorNotification(ResManager.loadKDString("重复运算选择时，时间重复类型不能为空。",
						"CalSettingUIPlugin_2", "mmc-mps-formplugin", new Object[0]));
				return false;
			}
			if ("0".equals(repeattype) && this.getDaysOfWeek().isEmpty()) {
				this.getView().showErrorNotification(ResManager.loadKDString("时间重复类型为周时，请选择周内的计划执行时间。",
						"CalSettingUIPlugin_3", "mmc-mps-formplugin", new Object[0]));
				return false;
			}
			if ("1".equals(repeattype) && this.getDaysOfMonth().isEmpty()) {
				this.getView().showErrorNotification(ResManager.loadKDString("时间重复类型为月时，请选择月内的计划执行时间。",
						"CalSettingUIPlugin_4", "mmc-mps-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * op is always 0 from the OK button, and the map is only tagged when validation succeeds.
	 */
	private boolean validOp(Map<String, Object> params, int op) {
		if (!this.validAndInit(params))
			return false;
		params.put("op", Integer.valueOf(op));
		return true;
	}

}
