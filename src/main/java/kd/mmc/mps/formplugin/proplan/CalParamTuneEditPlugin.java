/*
 * Edit form for scheduling computation parameters, opened inside a parent view. On creation it
 * fills a name and a production org: the current org if it is flagged as producing, otherwise the
 * lowest-id producing org. It then copies in that org's default scheduling scheme and sets today's
 * date, with time dropped, as the start date and the earliest date allowed. Changing the org picks
 * the default scheme again. Replacing a scheme asks for confirmation, and confirmCallBack either
 * copies the new scheme's parameters or puts the old scheme back; editing any other field sets
 * ischange. After a successful save, the saved id and refresh requests are passed to the parent
 * through its page cache and a showtab operation.
 */
package kd.mmc.mps.formplugin.proplan;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;

public class CalParamTuneEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering the toolbar is what routes its clicks, including bar_save, to
		// beforeItemClick.
		this.addItemClickListeners("tbmain");
		BasedataEdit proplansch = (BasedataEdit) this.getControl("proplansch");
		// The listener is attached only when the layout has a proplansch control; otherwise the
		// scheme F7 gets no org filter.
		if (proplansch != null) {
			proplansch.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// 基础资料过滤生产使用组织
		Control con = (Control) evt.getSource();
		String key = con.getKey();
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		if (StringUtils.equals(key, "proplansch")) {
			Object produceorg = this.getModel().getValue("produceorg_id");
			// A scheme is listed when its control strategy equals the fixed code '5' or when it
			// was created by the selected production org; or() joins both tests, so either one is
			// enough.
			QFilter ctrl = new QFilter("ctrlstrategy", "=", '5');
			ctrl.or("createorg_id", "=", produceorg);
			listShowParameter.getListFilterParameter().getQFilters().add(ctrl);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue("name", ResManager.loadKDString("排产计划方案快照数据。",
				"CalParamTuneEditPlugin_1", "mmc-mps-formplugin", new Object[0]));
		// 当前默认数据；判断当前组织是否排产组织
		Long mainOrgId = RequestContext.get().getOrgId();
        QFilter qFilter = new QFilter("id", "=", mainOrgId);
        qFilter.and("fisproduce","=",Boolean.TRUE);
        // A row comes back only when the current org exists and has fisproduce set to true.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org","id,fisproduce",new QFilter[] {qFilter});
        if(org!=null) {
        	// 为生产组织时,默认带入
        	this.getModel().setValue("produceorg",mainOrgId);
        } else {
        	// 默认带一个生产组织
        	QFilter produceOrgFilter = new QFilter("fisproduce","=",Boolean.TRUE);
        	// Sorting by ascending id makes the fallback repeatable: the lowest-id producing org
        	// is always chosen.
        	String orderBy = "id asc";
        	DynamicObjectCollection bos_org = QueryServiceHelper.query("bos_org","id,fisproduce",new QFilter[] {produceOrgFilter},orderBy);
        	if(bos_org!=null && bos_org.size()>0) {
        		DynamicObject firstOrg = bos_org.get(0);
        		this.getModel().setValue("produceorg",firstOrg.get("id"));
        	}
        }
        // 默认排产方案
        setDefaultProplan();
        // 默认排产起始时间
         Date date = parseDate(new Date());
		// parseDate cuts the time off, so a current time of 15:42 becomes 00:00 of the same day.
		this.getModel().setValue("proplandate", date);
		DateTimeEdit proPlanDate = (DateTimeEdit)this.getControl("proplandate");
		// Days before today cannot be picked as the start date.
		proPlanDate.setMinDate(date); //最小日期
		// 将当前页面ID记录到父页面缓存
		IFormView parentView = this.getView().getParentView();
		if(parentView!=null) {
			// The parent page keeps this page's id under "page1".
			parentView.getPageCache().put("page1", this.getView().getPageId());
		}
	}
	
	/**
	 * Formats the date as yyyyMMdd and parses that text back, which drops hours, minutes and
	 * seconds in the default time zone. A ParseException is rethrown as KDBizException.
	 */
	private Date parseDate(Date date) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd");
		String format = sd.format(date);
		try {
			date = sd.parse(format);
		} catch (ParseException ex) {
			throw new KDBizException(ex.getMessage());
		}
		return date;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		String operateKey = op.getOperateKey();
		String formId = this.getView().getFormShowParameter().getFormId();
		// 参数录入保存时校验权限,无权限则取消并提示
		if (StringUtils.equals(formId, "mps_proplanparamset") && StringUtils.equals(operateKey, "save")) {
			String appId = this.getView().getFormShowParameter().getAppId();
			// The helper returns a message when the user may not save; an empty result means the
			// save goes ahead.
			String checkMsg = SchedulePlanHelper.checkPremission(operateKey, "mps_productlineschedule", appId);
			if(StringUtils.isNotEmpty(checkMsg)) {
				args.setCancel(true);
				this.getView().showErrorNotification(checkMsg);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		String operateKey = op.getOperateKey();
		IFormView parentView = this.getView().getParentView();
		OperationResult operationResult = args.getOperationResult();
		// 参数录入处关闭时同时关闭父页面
		if (StringUtils.equals(operateKey, "close_ext") && operationResult.isSuccess()) {
			if (parentView != null) {
				// The parent's close is queued on the parent view, and sendFormAction sends those
				// queued actions in this response.
				parentView.invokeOperation("close");
				this.getView().sendFormAction(parentView);
			}
		} else if (StringUtils.equals(operateKey, "save") && operationResult.isSuccess()) {
			// 保存成功,更新父界面数据
			if (parentView != null) {
				Boolean ischange = (Boolean) this.getModel().getValue("ischange");
				// ischange is set to true by propertyChanged for every field except ischange,
				// number, produceorg and proplansch. Copying values in from a scheme also goes
				// through setValue, so it sets the flag as well.
				if (ischange) {
					// 删除排程方案中的日历分录数据
					// 计算参数id为自动生成，需要保存成功后，转换为字符串
					 SchedulePlanHelper.deleteCaldenrData(true, Long.parseLong(operationResult.getSuccessPkIds().get(0).toString()));
					// The flag is reset so that a later save with no edits skips the calendar
					// deletion.
					this.getModel().setValue("ischange", Boolean.FALSE);
					parentView.getPageCache().remove("init3");
					parentView.getPageCache().remove("init2");
				}
				// Only the first saved primary key is used; this form saves a single record.
				parentView.getPageCache().put("computparamid", operationResult.getSuccessPkIds().get(0).toString());
				// 通知父界面将tab切换显示当前tab页
				OperateOption operateOption = OperateOption.create();
				// fromParam=1 tells the parent's showtab operation that this parameter form is the
				// caller.
				operateOption.setVariableValue("fromParam", "1");
				parentView.invokeOperation("showtab", operateOption);
				this.getView().sendFormAction(parentView);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing the form never asks about unsaved changes.
		e.setCheckDataChange(false);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// 获取单击项标识
		String itemKey = evt.getItemKey();
		// 保存时,若创建组织为空,默认取排产计划方案的创建组织
		if (itemKey.equals("bar_save")) {
			// The creating org is filled only when it is empty, and it is taken from the selected
			// scheme's createorg_id.
			Object createorg = this.getModel().getValue("createorg");
			if (createorg == null) {
				DynamicObject proplansch = (DynamicObject) this.getModel().getValue("proplansch");
				createorg = this.getModel().getValue("createorg");
				if (proplansch != null && createorg == null) {
					this.getModel().setValue("createorg", proplansch.get("createorg_id"));
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		// Only the first row of the change set is read.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (StringUtils.equals(proName, "produceorg")) {
			// 切换生产组织后,默认填充排产计划;并将之前选中的排产计划置空
			if (newValue != null) {
				DynamicObject produceorg = (DynamicObject) newValue;
				DynamicObject proplansch = (DynamicObject) this.getModel().getValue("proplansch");
				// With no scheme selected the value is -1, so for org 100 the test -1 != 100 is
				// true and a default scheme is looked up.
				long createorg_id = (proplansch == null) ? -1 : proplansch.getLong("createorg_id");
				long id = produceorg.getLong("id");
				// 校验生产排产组织与计划方案是否一致；不一致需更新计划方案
				if( createorg_id != id) {
					// 默认“启用”且“默认计划”为✓的排产计划方案
					boolean isSet = setDefaultProplan();
					// 更新后,找不到符合条件的排产计划方案,也需要清空排产计划方案字段
					if(!isSet) {
						// If the new org has no matching default scheme, the old scheme is cleared
						// so it cannot stay tied to a different org.
						this.getModel().setValue("proplansch", null);
					}
				}
			}
		} else if (StringUtils.equals(proName, "proplansch")) {
			// 切换计划方案先将已修改数据置空(排产规则,批量检查,开关类,总提前期),再把关联的方案赋值到该方案
			if (newValue != null) {
				DynamicObject newVal = (DynamicObject) newValue;
				// Confirmation is asked only when one scheme replaces another. The JSON callback
				// id carries both ids so that confirmCallBack can apply the new scheme or restore
				// the old one.
				if(oldValue != null) {
					DynamicObject oldVal = (DynamicObject) oldValue;
					JSONObject json = new JSONObject();
					json.put("callBackId", "proplanschchange");
					json.put("newValId", newVal.get("id"));
					json.put("oldValId", oldVal.get("id"));
					json.put("field", "proplansch");
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);
					this.getView().showConfirm(
							ResManager.loadKDString(
									"切换排产计划方案将按照新选择的排产计划方案更新运算参数，请确认切换？", "CalParamTuneEditPlugin_0",
									"mmc-mps-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				} else {
					 // On a first selection the values are copied at once. Every queried column
					 // except id is written to the model field with the same name, so the column
					 // list must match field keys.
					 DynamicObject dym = QueryServiceHelper.queryOne("mps_prodschedulplandef",
			                    "id,demandprolinerule,isautochangeline,isnocrosslinepro,"
			                            + "isusebatchpro,isignorechangeloss,plandays,planlockdays,"
			                            + "isaddbybeat,isallowlater,isignoremaxtimes,demandleadtime,ordermodel,requirepriomodel",
			                    new QFilter[]{new QFilter("id", "=", newVal.get("id"))});
			            DataEntityPropertyCollection properties = dym.getDataEntityType().getProperties();
			            for (IDataEntityProperty property : properties) {
			                String name = property.getName();
			                if (StringUtils.equals("id", name)) {
			                    continue;
			                }
			                this.getModel().setValue(name, dym.get(name));
			            }
				}
			} else {
				// Clearing the scheme clears its copied parameters as well.
				List<String> fields = setFields();
				clearField(fields);
				// 锁定天数联动排产天数,排产天数为空时,锁定天数也要置空
				this.getModel().beginInit();
				this.getModel().setValue("planlockdays", null);
				this.getModel().setValue("plandays", null);
				this.getModel().endInit();
				this.getView().updateView("planlockdays");
				this.getView().updateView("plandays");
			}
		} else if(!StringUtils.equals(proName,"ischange") && !StringUtils.equals(proName,"number")) {
			// 除了排产计划方案,其它字段发生改变,均需要触发
			this.getModel().setValue("ischange", Boolean.TRUE);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackJson = e.getCallBackId();
		MessageBoxResult result = e.getResult();
		IDataModel dm = this.getModel();
		if (callBackJson != null) {
			// The callback id is the JSON string built in propertyChanged.
			JSONObject obj = (JSONObject) JSONObject.parse(callBackJson);
			String optId = obj.getString("callBackId");
			if ("proplanschchange".equals(optId)) {
				// 确认切换时按新方案更新运算参数,取消时还原原方案
				if(MessageBoxResult.Yes.equals(result)) {
					// When Yes is chosen the model already holds the new scheme, so only its
					// parameters are copied; a missing id clears them.
					Object newValueID = obj.get("newValId");
					if(newValueID != null) {
						DynamicObject dym = QueryServiceHelper.queryOne("mps_prodschedulplandef",
					            "id,demandprolinerule,isautochangeline,isnocrosslinepro,"
					                    + "isusebatchpro,isignorechangeloss,plandays,planlockdays,"
					                    + "isaddbybeat,isallowlater,isignoremaxtimes,demandleadtime,ordermodel,requirepriomodel",
					            new QFilter[]{new QFilter("id", "=", newValueID)});
					    DataEntityPropertyCollection properties = dym.getDataEntityType().getProperties();
					    for (IDataEntityProperty property : properties) {
					        String name = property.getName();
					        if (StringUtils.equals("id", name)) {
					        	continue;
					        }
					        dm.setValue(name, dym.get(name));
					    }
					} else {
						List<String> fields = setFields();
						clearField(fields);
						// 锁定天数联动排产天数,排产天数为空时,锁定天数也要置空
						this.getModel().beginInit();
						dm.setValue("planlockdays", null);
						dm.setValue("plandays", null);
						this.getModel().endInit();
						this.getView().updateView("planlockdays");
						this.getView().updateView("plandays");
					}
				} else if(MessageBoxResult.No.equals(result)) {
					// When No is chosen, the old id is restored in init mode. Without this, the
					// restore would fire propertyChanged again and open another confirmation.
					Object oldValId = obj.get("oldValId");
					if(oldValId != null ) {
						this.getModel().beginInit();
						dm.setValue("proplansch", oldValId);
						this.getModel().endInit();
						this.getView().updateView("proplansch");
					}
				}	
			}
		}

	}

	/**
	 * Lists the eleven scheme parameters cleared together. plandays and planlockdays are left out
	 * because callers clear them separately in init mode.
	 */
	private List<String> setFields() {
		List<String> fields = new ArrayList<>(10);
		// 排产规则
		fields.add("demandprolinerule");
		// 开关计算参数
		fields.add("isautochangeline");
		fields.add("isnocrosslinepro");
		fields.add("isusebatchpro");
		fields.add("isignorechangeloss");
		fields.add("isaddbybeat");
		fields.add("isallowlater");
		fields.add("isignoremaxtimes");
		// 靠前的毛需求日期(需求总提前期)
		fields.add("demandleadtime");
		// 排产计划
		fields.add("ordermodel");
		fields.add("requirepriomodel");
		return fields;
	}

	/**
	 * 清空字段值
	 * 
	 * @param fields
	 */
	private void clearField(List<String> fields) {
		// Each setValue fires propertyChanged, so clearing also sets ischange.
		for (String field : fields) {
			this.getModel().setValue(field, null);
		}
	}

	/**
	 * 设置排产计划方案
	 */
	private boolean setDefaultProplan() {
		// Returns true only when the production org is set and a default, enabled scheme with the
		// expected status exists for it. It then selects that scheme, copies its parameters and
		// sets the maximum for lock days.
		Object produceorg = this.getModel().getValue("produceorg");
		if (produceorg != null) {
			DynamicObject proOrg = (DynamicObject) produceorg;
			long id = proOrg.getLong("id");
			// 默认“启用”且“默认计划”为✓的排产计划方案
	        QFilter qFilter = new QFilter("createorg_id", "=", id);
	        qFilter.and("isdefaultsche", "=", Boolean.TRUE);
	        // status and enable are compared with fixed codes, 'C' and "1", taken as they stand.
	        qFilter.and("status", "=", 'C');
	        qFilter.and("enable", "=","1");
	        DynamicObject proPlanSch = QueryServiceHelper.queryOne("mps_prodschedulplandef",
	                "id,demandprolinerule,isautochangeline,isnocrosslinepro,"
	                        + "isusebatchpro,isignorechangeloss,plandays,planlockdays,"
	                        + "isaddbybeat,isallowlater,isignoremaxtimes,demandleadtime,ordermodel,requirepriomodel",
	                new QFilter[]{qFilter});
	        if (proPlanSch != null) {
        		// Setting proplansch fires propertyChanged. If a scheme was already selected this
        		// opens the switch confirmation; if none was, that handler copies the parameters
        		// as well.
        		this.getModel().setValue("proplansch",proPlanSch.get("id"));
        		DataEntityPropertyCollection properties = proPlanSch.getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if (StringUtils.equals("id", name)) {
                        continue;
                    }
                    this.getModel().setValue(name, proPlanSch.get(name));
                }
                //设置最大排产天数
                Map<String, Object> item = new HashMap<>(2);
                item.put("min", 0);
                item.put("max", proPlanSch.get("plandays"));
                item.put("maxm", "]");
                Map<String, Object> params = new HashMap<>(2);
                params.put("item", item);
                // planlockdays is given a range from 0 to the scheme's plandays, so lock days
                // cannot exceed plan days.
                this.getView().updateControlMetadata("planlockdays", params);
                return true;
	        }
		}
		// Callers such as propertyChanged clear the scheme field when false is returned.
		return false;
	}
}
