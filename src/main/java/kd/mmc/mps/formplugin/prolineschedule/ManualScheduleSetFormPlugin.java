/*
 * Fills a manual scheduling dialog from one stored manual schedule plan entry and hands the edited
 * times, quantity and remark back to the opening view. On create, the opener's custom params
 * storeValue, ManualUniqueJudgeModelStr and paramIdStr pick out a single entry row of
 * mps_scheduleplan_manual, whose material, quantity, unit and start/end times prefill the form.
 * Times are stored as seconds since midnight. On OK, the same storeValue gates a check against the
 * order quantity before the values go to the parent and the view closes.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.mps.common.model.ManualScheduleDetailModel;
import kd.mmc.mps.common.model.ManualUniqueJudgeModel;

/**
 * 手工排程设置 单据插件
 */
public class ManualScheduleSetFormPlugin  extends AbstractFormPlugin {

	/********************** about plugins controls key ****************************/

	/** btnok:确定 */
	private static final String BTNOK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration the click handler never receives events for the OK button.
		addClickListeners(BTNOK);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		String storeValue = (String) this.getView().getFormShowParameter().getCustomParam("storeValue");
		// A blank storeValue leaves the form at its defaults, and click then skips the
		// order-quantity check as well.
		if (StringUtils.isBlank(storeValue)) {
			return;
		}

		String uniqueJudgeModelStr = (String) this.getView().getFormShowParameter()
				.getCustomParam("ManualUniqueJudgeModelStr");
		// Once storeValue is present, both other params are expected: Long.parseLong throws
		// NumberFormatException on a null or non-numeric paramIdStr.
		ManualUniqueJudgeModel uniqueJudgeModel = SerializationUtils.fromJsonString(uniqueJudgeModelStr,
				ManualUniqueJudgeModel.class);

		String paramIdStr = (String) this.getView().getFormShowParameter().getCustomParam("paramIdStr");

		// The parameter id and six entry fields are joined with AND, so only a row matching every
		// part of the judge model is found.
		QFilter qFilter = new QFilter("paramid", "=", Long.parseLong(paramIdStr));
		qFilter.and(new QFilter("entryentity.scheduleline", "=", uniqueJudgeModel.getScheduleLineId()));
		qFilter.and(new QFilter("entryentity.shitfclass", "=", uniqueJudgeModel.getShiftClassId()));
		qFilter.and(
				new QFilter("entryentity.scheduledate", "=", ManualScheduleHelper.parseDate(uniqueJudgeModel.getScheduleDateStr())));
		qFilter.and(new QFilter("entryentity.planid", "=", uniqueJudgeModel.getPlanId()));
		qFilter.and(new QFilter("entryentity.mergekey", "=", uniqueJudgeModel.getMergeKey()));
		qFilter.and(new QFilter("entryentity.scheduleseq", "=", uniqueJudgeModel.getScheduleSeq()));
		// The aliases flatten the entry columns so the row is read with plain names such as
		// "materiel" and "starttime".
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("mps_scheduleplan_manual",
				"entryentity.materiel materiel,entryentity.scheduleqty scheduleqty,"
				+ "entryentity.starttime starttime,entryentity.endtime endtime,entryentity.unit unit",new QFilter[] { qFilter });
		// If no row matches, the form stays unfilled and no error is shown.
		if (dynamicObject == null) {
			return;
		}
		
		// The query returns the material's id rather than a loaded object, so it is assigned by
		// ID.
		this.getModel().setItemValueByID("materiel", dynamicObject.get("materiel"));
		this.getModel().setValue("scheduleqty", dynamicObject.get("scheduleqty"));
		this.getModel().setValue("unit", dynamicObject.get("unit"));
		// The time fields hold seconds since midnight, so full timestamps are reduced through
		// getTimeValue.
		this.getModel().setValue("starttime", getTimeValue(dynamicObject.getDate("starttime")));
		this.getModel().setValue("endtime", getTimeValue(dynamicObject.getDate("endtime")));

	}
	/**
	 * 得到具体时间字段值（当天零点起的秒数）
	 * 
	 * @param date
	 * @return
	 */
	public long getTimeValue(Date date) {
		// The date must not be null. The result is the offset from the day's start, for example
		// 08:30:15 gives 8*3600 + 30*60 + 15 = 30615.
		Date shortDate = DateUtils.getShortDate(date);
		// Integer division by 1000 drops any leftover milliseconds.
		long diffSeconds = (date.getTime() - shortDate.getTime()) / 1000;
		return diffSeconds;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control btn = (Control) evt.getSource();
		if (StringUtils.equals(btn.getKey(), BTNOK)) {
			String storeValue = (String) this.getView().getFormShowParameter().getCustomParam("storeValue");
			// The quantity is read once and used both for the check and for the returned map.
			BigDecimal scheduleQty = (BigDecimal) this.getModel().getValue("scheduleqty");
			// 校验排产数量是否超出订单数量
			if(StringUtils.isNotBlank(storeValue)){
				ManualScheduleDetailModel detailModel= SerializationUtils.fromJsonString(storeValue,
						ManualScheduleDetailModel.class);
				String paramIdStr = (String) this.getView().getFormShowParameter().getCustomParam("paramIdStr");
				
				// A non-blank message means the quantity exceeds the order quantity. The tip is
				// shown and the method returns, so nothing goes to the parent and the dialog stays
				// open.
				String msg= PlanWriteBackOrderHelper.judgeOverOrderQty(detailModel, scheduleQty,Long.parseLong(paramIdStr), getView());
				if(StringUtils.isNotBlank(msg)){
					this.getView().showTipNotification(msg);
					return;
				}
			}
			
			// The parent must read these exact keys; note "scheduleQty" differs in case from the
			// form field key.
			Map<String, Object> returnMap = new HashMap<>(8);
			returnMap.put("starttime", this.getModel().getValue("starttime"));
			returnMap.put("endtime", this.getModel().getValue("endtime"));
			returnMap.put("scheduleQty", scheduleQty);
			returnMap.put("remark", this.getModel().getValue("remark"));
			// The data is returned before close so the parent receives it while this view still
			// exists.
			this.getView().returnDataToParent(returnMap);
			this.getView().close();
		}
	}

}
