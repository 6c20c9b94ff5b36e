/*
 * Drives a wide schedule grid in which each cell's field name starts with a date and a shift id,
 * and each display field has a hidden store field holding a JSON ManualScheduleDetailModel. Values
 * typed into a display cell, or set in the modal page opened by double-click, are validated and
 * written back to the store field. They are also copied into the temporary plan record
 * mps_scheduleplan_manual, and the change in quantity is sent to the grandparent view through its
 * updatescheduleqty operation. The page cache holds the last clicked cell, which later callbacks
 * and the deleteplan operation use, and a nochange flag that stops the plugin's own display writes
 * from re-entering propertyChanged. After each typed edit the load rate and remaining capacity
 * column headers are recomputed, and a refresh rebuilds every row from the work calendar.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.common.enums.ManualDetailStatusEnum;
import kd.mmc.mps.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.mps.common.model.ManualScheduleDetailModel;
import kd.mmc.mps.common.model.ManualShiftModel;
import kd.mmc.mps.common.model.ManualUniqueJudgeModel;
import kd.mmc.mps.common.model.ManualWorkCalendarModel;

/**
 * @description 手工排产计划表单
 */
public class ManualScheduleDetailFormPlugin extends ManualScheduleDetailBasePlugin implements CellClickListener {

    /**
     * Used only to log a merge key whose order cannot be found when an inserted cell is copied
     * into the temporary record.
     */
    private static final Log logger = LogFactory.getLog(ManualScheduleDetailFormPlugin.class);

    /**
     * 保存单元格数据到临时表
     */
    private static final String OP_SAVETEMPDATA = "savetempdata";

    /**
     * 重置数据
     */
    private static final String OP_DOREFRESH = "dorefresh";

    /**
     * 删除计划
     */
    private static final String OP_DELETEPLAN = "deleteplan";

    /**
     * 计划编辑设置页面标识
     */
    private static final String ENTITY_SET = "mps_manual_schedule_set";

    /**
     * 当前字段
     */
    private static final String CURRFIELDKEY = "currFieldKey";

    /**
     * 当前行
     */
    private static final String CURRROW = "currRow";

    /**
     * Registers this plugin as the cell click listener of the entryentity grid so that cellClick
     * and cellDoubleClick receive events; when the form has no such grid, nothing is registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addCellClickListener(this);
        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        // Only display cells, whose key ends with SHOW_END_FLAG, react. The previously selected
        // cell gets its formatted display text back from its stored model, and the newly selected
        // cell switches to the bare deal quantity so the user edits a plain number. Both writes go
        // through setShowValue, so propertyChanged does not treat them as user edits. The key and
        // row cached here are what closedCallBack and the deleteplan operation later treat as the
        // current cell.
        int row = event.getRow();
        String fieldKey = event.getFieldKey();
        // 单击单元格，加上代表显示的结尾
        if (StringUtils.isNotBlank(fieldKey) && fieldKey.endsWith(SHOW_END_FLAG)) {
            // 获取上次单击的单元格数据,还原计划显示
            String preFieldKey = getPageCache().get(CURRFIELDKEY);
            // Key and row are only written together in this method, so whenever preFieldKey is
            // present, preRowStr can be parsed.
            String preRowStr = getPageCache().get(CURRROW);
            // 缓存当前选中单元格
            getPageCache().put(CURRFIELDKEY, fieldKey);
            getPageCache().put(CURRROW, Integer.toString(row));
            if (StringUtils.isNotBlank(preFieldKey)) {
                // The store field key is always the display key with its suffix swapped; every
                // method in this class relies on this pairing.
                String preStoreFieldKey = preFieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG);
                String preStroeValue = (String) getModel().getValue(preStoreFieldKey, Integer.parseInt(preRowStr));
                if (StringUtils.isNotBlank(preStroeValue)) {
                    ManualScheduleDetailModel preDetailModel =
                        SerializationUtils.fromJsonString(preStroeValue, ManualScheduleDetailModel.class);
                    setShowValue(preFieldKey, SchedulePlanHelper.getDetailModelShowValue(preDetailModel),
                        Integer.parseInt(preRowStr));
                }
            }
            // 将存储的计划数量恢复显示
            String storeFieldKey = fieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG);
            String stroeValue = (String) getModel().getValue(storeFieldKey, row);
            if (StringUtils.isNotBlank(stroeValue)) {
                ManualScheduleDetailModel detailModel =
                    SerializationUtils.fromJsonString(stroeValue, ManualScheduleDetailModel.class);
                // The deal quantity, not the schedule quantity, is what the selected cell shows
                // while it is being edited.
                BigDecimal dealScheduleQty = detailModel.getDealScheduleQty();
                setShowValue(fieldKey, dealScheduleQty.toString(), row);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // Opens the set page as a modal dialog for a cell that already holds a plan. Empty cells
        // are rejected, and so is any plan whose biz type is not "A", the value that
        // insertScheduleDetailByLine and insertTempData give to hand-entered rows. The dialog
        // receives the raw store JSON, the unique-key model as JSON and the param id as a string;
        // the callback id ENTITY_SET routes its result to closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ENTITY_SET);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传递单元格值，宽表传单元格值
        int row = cellClickEvent.getRow();
        String fieldKey = cellClickEvent.getFieldKey();
        String storeFieldKey = fieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG);
        String storeValue = (String) getModel().getValue(storeFieldKey, row);
        // 判空
        if (StringUtils.isBlank(storeValue)) {
            this.getView().showTipNotification(ResManager.loadKDString("该单元格暂未录入计划。",
                "ManualScheduleDetailFormPlugin_6", "mmc-mps-formplugin", new Object[] {}));
            return;
        }
        ManualScheduleDetailModel detailModel =
            SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
        String bizTypeStr = detailModel.getBizType();
        if (!StringUtils.equals(bizTypeStr, "A")) {
            this.getView().showTipNotification(ResManager.loadKDString("该计划不是未锁定状态，不可编辑。",
                "ManualScheduleDetailFormPlugin_7", "mmc-mps-formplugin", new Object[] {}));
            return;
        }
        showParameter.setCustomParam("storeValue", storeValue);
        // Field keys start with the date string and then the shift id, separated by underscores;
        // parseLong throws if the second part is not numeric.
        String[] split = fieldKey.split("_");
        String dateStr = split[0];
        String classIdStr = split[1];
        Long productLineId = getProductLineId(getView().getFormShowParameter());
        // The six values set here are merge key, plan id, line, shift, date string and sequence.
        // They are exactly what updateTemp and deleteTempData compare to find the matching
        // temporary entry row.
        ManualUniqueJudgeModel uniqueJudgeModel = new ManualUniqueJudgeModel();
        uniqueJudgeModel.setMergeKey(detailModel.getMergeKey());
        uniqueJudgeModel.setPlanId(detailModel.getPlanId());
        uniqueJudgeModel.setScheduleLineId(productLineId);
        uniqueJudgeModel.setShiftClassId(Long.parseLong(classIdStr));
        uniqueJudgeModel.setScheduleDateStr(dateStr);
        uniqueJudgeModel.setScheduleSeq(detailModel.getScheduleSeq());
        // 传递总计划参数
        showParameter.setCustomParam("ManualUniqueJudgeModelStr", SerializationUtils.toJsonString(uniqueJudgeModel));
        showParameter.setCloseCallBack(new CloseCallBack(this, ENTITY_SET));
        showParameter.setCustomParam("paramIdStr", Long.toString(getParamId(getView().getFormShowParameter())));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);
        // Handles the return map from the set page, which holds starttime, endtime, scheduleQty,
        // remark and customValue. When no temporary record exists for the param (id 0), nothing
        // changes. The target cell comes from the page cache written by cellClick, not from the
        // double-click event.
        if (StringUtils.equals(backEvent.getActionId(), ENTITY_SET)) {
            Object returnData = backEvent.getReturnData();
            if (returnData != null) {
                long tempDataId = ManualScheduleHelper.getTempDataId(getParamId(getView().getFormShowParameter()));
                // 判空
                if (tempDataId == 0) {
                    return;
                }
                // 拿到是哪个单元格
                String fieldKey = getPageCache().get(CURRFIELDKEY);
                String currRowStr = getPageCache().get(CURRROW);
                int row = Integer.parseInt(currRowStr);
                // 从model中取到storevalue, fieldkey
                String storeValue = (String)getModel().getValue(fieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG), row);
                // 取到日期
                String[] split = fieldKey.split("_");
                String dateStr = split[0];
                String classIdStr = split[1];
                ManualScheduleDetailModel detailModel =
                    SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
                // 存到model中
                // storevalue更新开始结束时间及数量
                Map<String, Object> returnMap = (Map<String, Object>)returnData;
                // starttime and endtime come back as second offsets added to the cell date;
                // setScheduleDate turns them into absolute dates and moves the end to the next day
                // when it is earlier than the start.
                setScheduleDate(detailModel, ManualScheduleHelper.parseDate(dateStr),
                    Long.parseLong(returnMap.get("starttime").toString()),
                    Long.parseLong(returnMap.get("endtime").toString()));
                // 在比较原来的值和现在的值，更新正负值到相应的信息
                BigDecimal orginQty = detailModel.getScheduleQty();
                detailModel.setScheduleQty((BigDecimal)returnMap.get("scheduleQty"));
                String remark = (String)returnMap.get("remark");
                if (StringUtils.isNotBlank(remark)) {
                    detailModel.setRemark(remark);
                }
                // 获取自定义值
                String customValue = (String)returnMap.get("customValue");
                if (StringUtils.isNotBlank(customValue)) {
                    detailModel.setCustomValue(customValue);
                }
                // The model is always marked UPDATE here, even for a cell inserted earlier;
                // updateTemp still leaves an INSERT or DELETE status on the temporary row as it
                // was.
                detailModel.setStatus(ManualDetailStatusEnum.UPDATE.getValue());
                setShowValue(fieldKey, SchedulePlanHelper.getDetailModelShowValue(detailModel), row);
                // 更新订单的排产数
                updateOrderInfo(detailModel, dateStr, detailModel.getScheduleQty().subtract(orginQty));
                // 保存到ModelStroe
                getModel().setValue(fieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG),
                    SerializationUtils.toJsonString(detailModel), row);
                // 保存到TempData
                Long productLineId = getProductLineId(getView().getFormShowParameter());
                ManualUniqueJudgeModel uniqueJudgeModel = new ManualUniqueJudgeModel();
                uniqueJudgeModel.setMergeKey(detailModel.getMergeKey());
                uniqueJudgeModel.setPlanId(detailModel.getPlanId());
                uniqueJudgeModel.setScheduleLineId(productLineId);
                uniqueJudgeModel.setShiftClassId(Long.parseLong(classIdStr));
                uniqueJudgeModel.setScheduleDateStr(dateStr);
                uniqueJudgeModel.setScheduleSeq(detailModel.getScheduleSeq());
                // 得到临时表dyn
                DynamicObject tempDyn =
                    BusinessDataServiceHelper.loadSingle(tempDataId, "mps_scheduleplan_manual");
                // On this path only quantity, start time and end time are copied to the temporary
                // row; remark and custom value are kept in the store JSON.
                Map<String, Object> updateDataMap = new HashMap<>(16);
                updateDataMap.put("scheduleqty", detailModel.getScheduleQty());
                updateDataMap.put("starttime", detailModel.getBeginDate());
                updateDataMap.put("endtime", detailModel.getEndDate());
                updateTemp(tempDyn, uniqueJudgeModel, updateDataMap);
                // modifytime is stamped every time the temporary record is saved.
                tempDyn.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[] {tempDyn});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles typed edits to display cells. Writes made through setShowValue are skipped by
        // the nochange flag, because otherwise restoring a display value would run this handler
        // again. A blank value on a cell with a stored plan deletes the plan, and a non-blank
        // value must be a positive plain decimal. A cell without a stored plan goes through
        // validation, a check that a line rule exists and the one-plan-per-slot parameter before a
        // new model is built; only the line open type builds one, any other restores the display
        // text. A cell with a stored plan is checked against the order quantity and updated. Every
        // rejection restores the previous display text and shows a tip.
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String fieldName = property.getName();
        if (fieldName == null || !fieldName.endsWith(SHOW_END_FLAG)) {
            return;
        }
        String noChange = getPageCache().get("nochange");
        if (StringUtils.isNotBlank(noChange)) {
            return;
        }
        // Only the first entry of the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        String storeFieldName = fieldName.replace(SHOW_END_FLAG, STORE_END_FLAG);
        String storeValue = (String)getModel().getValue(storeFieldName, rowIndex);
        ManualScheduleDetailModel detailModel = null;
        // For an empty cell orginQty stays zero, so the order delta is the whole new quantity; for
        // example, entering 50 sends +50.
        BigDecimal orginQty = BigDecimal.ZERO;
        if (StringUtils.isNotBlank(storeValue)) {
            detailModel = SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
            orginQty = detailModel.getScheduleQty();
        }
        String showValue = detailModel == null ? "" : SchedulePlanHelper.getDetailModelShowValue(detailModel);
        // 判断计划数量是否为空，空删除
        if (StringUtils.isBlank(newValue)) {
            // 判断是否已有存储的计划数据，有就删除
            if (StringUtils.isNotBlank(storeValue)) {
                deleteCellData(fieldName, rowIndex, storeFieldName, storeValue);
                return;
            }
        } else {
            // 校验是否是大于0的数字
            if (!isNumberStr(newValue.toString().trim())
                || new BigDecimal(newValue.toString().trim()).compareTo(BigDecimal.ZERO) <= 0) {
                setShowValue(fieldName, showValue, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("请输入大于0的数字。",
                    "ManualScheduleDetailFormPlugin_0", "mmc-mps-formplugin", new Object[] {}));
                return;
            }
        }
        // 获取计划数量、备注、自定义值等信息
        Map<String, Object> scheduleInfoMap = getScheduleInfo(this.getView(), e);
        // From here on the quantity comes from getScheduleInfo, not from newValue directly.
        BigDecimal scheduleQty = (BigDecimal)scheduleInfoMap.get("scheduleQty");
        if (StringUtils.isBlank(storeValue)) {
            // 进行校验
            String msg = validatepropertyChanged(this.getView(), e);
            if (StringUtils.isNotBlank(msg)) {
                setShowValue(fieldName, showValue, rowIndex);
                this.getView().showTipNotification(msg);
                return;
            }
            String openType = getOpenType();
            // 打开类型为按生产线安排
            if (StringUtils.equals(openType, "line")) {
                // 根据产线和订单物料判断是否有对应的生产线排产规则定义
                String mergeKey = getSelectMergeKey(this.getView());
                DynamicObject orderDyn = getOrderDyn(this.getView(), mergeKey);
                String[] split = fieldName.split("_");
                String dateStr = split[0];
                String classIdStr = split[1];
                Date scheduleDate = ManualScheduleHelper.parseDate(dateStr);
                // A rule in mps_prolineruledef must exist for this line whose m_entryentity pronum
                // equals the order material; when the order has no material, the filter compares
                // against 0L.
                QFilter productLineQFilter =
                    new QFilter("prolinenum", "=", getProductLineId(getView().getFormShowParameter()));
                DynamicObject materialDyn = getOrderMaterial(this.getView(), orderDyn);
                QFilter matQFilter = new QFilter("m_entryentity.pronum", "=",
                    materialDyn == null ? 0L : materialDyn.get("id"));
                boolean hasRule =
                    QueryServiceHelper.exists("mps_prolineruledef", new QFilter[] {productLineQFilter, matQFilter});
                if (!hasRule) {
                    setShowValue(fieldName, showValue, rowIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("根据产线和物料未找到对应的生产线排产规则定义。",
                        "ManualScheduleDetailFormPlugin_3", "mmc-mps-formplugin", new Object[] {}));
                    return;
                }
                // 判断是否只允许一份计划
                Boolean adjustOnlyOnePlan =
                    (Boolean)SystemParamServiceHelper.getBillParameter("mps_schedulplan_s", "adjustonlyoneplan");
                if (adjustOnlyOnePlan) {
                    // 在数据库中查询是否已经存在同维度同产线同日期同班次的数据
                    QFilter qFilter = new QFilter("paramid", "=", getParamId(getView().getFormShowParameter()));
                    qFilter.and(new QFilter("entryentity.rowstatus", "!=",
                        ManualDetailStatusEnum.DELETE.getValue()));
                    qFilter.and(new QFilter("entryentity.mergekey", "=", mergeKey));
                    qFilter.and(new QFilter("entryentity.scheduleline", "=",
                        getProductLineId(getView().getFormShowParameter())));
                    qFilter.and(
                        new QFilter("entryentity.shitfclass", "=", Long.parseLong(classIdStr)));
                    qFilter.and(new QFilter("entryentity.scheduledate", "=", scheduleDate));
                    boolean hasInsertPlan =
                        QueryServiceHelper.exists("mps_scheduleplan_manual", new QFilter[] {qFilter});
                    if (hasInsertPlan) {
                        setShowValue(fieldName, showValue, rowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString(
                            "已存在同一维度、同一产线、同一日期、同一班次的计划数据。", "ManualScheduleDetailFormPlugin_2",
                            "mmc-mps-formplugin", new Object[] {}));
                        return;
                    }
                }
                // 构建单条计划详情数据
                detailModel = insertScheduleDetailByLine(fieldName, scheduleQty, orderDyn, mergeKey, rowIndex);
            } else {
                // 其他打开类型不构建计划，还原显示值
                setShowValue(fieldName, showValue, rowIndex);
                return;
            }
        } else {
            // 判断计划数量是否超出订单数量
            String msg = PlanWriteBackOrderHelper.judgeOverOrderQty(detailModel, scheduleQty,
                getParamId(getView().getFormShowParameter()), getView());
            if (StringUtils.isNotBlank(msg)) {
                // 还原显示值
                setShowValue(fieldName, showValue, rowIndex);
                this.getView().showTipNotification(msg);
                return;
            }
            // 更新计划数量
            updateScheduleQty(scheduleQty, detailModel);
        }
        // 获取备注
        String remark = (String)scheduleInfoMap.get("remark");
        if (StringUtils.isNotBlank(remark)) {
            detailModel.setRemark(remark);
        }
        // 获取自定义值
        String customValue = (String)scheduleInfoMap.get("customValue");
        if (StringUtils.isNotBlank(customValue)) {
            detailModel.setCustomValue(customValue);
        }
        // The final steps run in this order: display text, store JSON, temporary record, capacity
        // headers, then the order delta. saveCellValueToTempData works from the model passed in,
        // not from the store field.
        setShowValue(fieldName, SchedulePlanHelper.getDetailModelShowValue(detailModel), rowIndex);
        // 更新到storevalue
        getModel().setValue(storeFieldName, SerializationUtils.toJsonString(detailModel), rowIndex);
        // 保存到临时数据中
        saveCellValueToTempData(storeFieldName, detailModel);
        // 更新分组信息
        String dateStr = updateGroupInfo(fieldName);
        // 更新订单信息
        BigDecimal subtract = detailModel.getScheduleQty().subtract(orginQty);
        updateOrderInfo(detailModel, dateStr, subtract);
    }

    /**
     * 更新加载率、剩余产能，并且返回日期字符串
     */
    private String updateGroupInfo(String fieldName) {
        // 更新加载率、剩余产能
        Long productLineId = getProductLineId(getView().getFormShowParameter());
        String[] split = fieldName.split("_");
        String dateStr = split[0];
        String classIdStr = split[1];
        Date scheduleDate = ManualScheduleHelper.parseDate(dateStr);
        // 重算计划的产能负荷并取到对应的计算结果模型
        Long paramId = getParamId(getView().getFormShowParameter());
        Map<String, ManualSchedulPlanCalResultModel> capacityLoadRateMap = SchedulePlanHelper.getCapacityLoadRate(
            new HashSet<>(Collections.singletonList(productLineId)),
            new HashSet<>(Collections.singletonList(Long.parseLong(classIdStr))),
            Collections.singletonList(scheduleDate), null, paramId);
        ManualSchedulPlanCalResultModel calResultModel =
            capacityLoadRateMap.get(productLineId + "_" + dateStr + "_" + classIdStr);
        // 计算完成,得到最新的加载率剩余产能了，然后更新到单元格相关的显示
        if (calResultModel != null) {
            // 设置对应标题的显示
            EntryGrid entryGrid = this.getControl("entryentity");
            entryGrid.setColumnProperty(fieldName.replace(SHOW_END_FLAG, LOADRATE_FLAG), "header",
                new LocaleString(calResultModel.getLoadRate().toString() + "%"));
            // Negative remaining capacity is shown as 0. The load rate is shown unclamped,
            // followed by a percent sign.
            BigDecimal remainCapacity = calResultModel.getRemainCapacity().compareTo(BigDecimal.ZERO) > 0
                ? calResultModel.getRemainCapacity() : BigDecimal.ZERO;
            entryGrid.setColumnProperty(fieldName.replace(SHOW_END_FLAG, REMAININGCAPACITY_FLAG), "header",
                new LocaleString(remainCapacity.toString()));
        }
        // The date part of the key is returned for use as the date argument of updateOrderInfo.
        return dateStr;
    }

    /**
     * 更新订单信息
     */
    private void updateOrderInfo(ManualScheduleDetailModel detailModel, String dateStr, BigDecimal subtract) {
        // 如果正负值为0，什么都不用干
        if (subtract.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 调用父页面的操作更新订单的排产数量
        IFormView parentView = this.getView().getParentView().getParentView();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("subtract", subtract.toString());
        operateOption.setVariableValue("mergekey", detailModel.getMergeKey());
        operateOption.setVariableValue("date", dateStr);
        parentView.invokeOperation("updatescheduleqty", operateOption);
        this.getView().sendFormAction(parentView);
    }

    /**
     * 设置单元格显示值，并且不触发更新
     */
    private void setShowValue(String fieldName, String showValue, int rowIndex) {
        // 将显示值改变,但是不触发更新
        getPageCache().put("nochange", "true");
        // The flag must be set before setValue and removed right after, because propertyChanged
        // reads it during the write; if it were left in the cache, every later user edit would be
        // ignored.
        getModel().setValue(fieldName, showValue, rowIndex);
        getPageCache().remove("nochange");
    }

    private ManualScheduleDetailModel insertScheduleDetailByLine(String fieldName, BigDecimal scheduleQty,
        DynamicObject orderDyn, String mergeKey, int rowIndex) {
        // Builds the model for a new cell: merge key, INSERT status, quantity, biz type "A", plus
        // material, organisation and unit taken from the order.
        ManualScheduleDetailModel detailModel = new ManualScheduleDetailModel();
        detailModel.setMergeKey(mergeKey);
        detailModel.setStatus(ManualDetailStatusEnum.INSERT.getValue());
        detailModel.setScheduleQty(scheduleQty);
        detailModel.setBizType("A");
        // 设置物料、生产组织、单位等信息
        setDetailModelMatInfo(this.getView(), orderDyn, detailModel);
        // 顺延的逻辑
        int scheduleSeq = rowIndex + 1;
        ManualShiftModel shiftModel = getShiftModelOfLine(fieldName);
        if (shiftModel != null) {
            // 获取日期
            String[] split = fieldName.split("_");
            String dateStr = split[0];
            Date scheduleDate = ManualScheduleHelper.parseDate(dateStr);
            long beginTime = shiftModel.getBeginTime();
            long endTime = shiftModel.getEndTime();
            // 设置计划开始结束时间
            setScheduleDate(detailModel, scheduleDate, beginTime, endTime);
            // 获取在数据库的最大顺序号，进行顺延
            scheduleSeq += getMaxScheduleSeq(shiftModel, scheduleDate);
        }
        detailModel.setScheduleSeq(scheduleSeq);
        return detailModel;
    }

    /**
     * 设置开始结束时间
     */
    private void setScheduleDate(ManualScheduleDetailModel detailModel, Date scheduleDate, long beginTime,
        long endTime) {
        // 设置开始日期
        detailModel.setBeginDate(DateUtils.addInteger(scheduleDate, Calendar.SECOND, (int)beginTime));
        // 设置结束日期，结束时间早于开始时间时跨天
        Date endDateTime = DateUtils.addInteger(scheduleDate, Calendar.SECOND, (int)endTime);
        if (endTime < beginTime) {
            endDateTime = DateUtils.addDay(endDateTime, 1);
        }
        detailModel.setEndDate(endDateTime);
    }

    /**
     * 获取数据库中非新增状态计划的最大顺序号
     */
    private int getMaxScheduleSeq(ManualShiftModel shiftModel, Date scheduleDate) {
        // Counts only rows not in INSERT status for this param, line, shift and date. The rows are
        // sorted by sequence descending and limited to one, so the first row holds the maximum;
        // with no rows the result is 0.
        QFilter qFilter = new QFilter("entryentity.rowstatus", "!=", ManualDetailStatusEnum.INSERT.getValue());
        qFilter.and(new QFilter("paramid", "=", getParamId(getView().getFormShowParameter())));
        qFilter.and(
            new QFilter("entryentity.scheduleline", "=", getProductLineId(getView().getFormShowParameter())));
        qFilter.and(new QFilter("entryentity.shitfclass", "=", shiftModel.getShiftId()));
        qFilter.and(new QFilter("entryentity.scheduledate", "=", scheduleDate));
        DynamicObjectCollection maxSeqColl = QueryServiceHelper.query("mps_scheduleplan_manual",
            "entryentity.scheduleseq scheduleseq", new QFilter[] {qFilter}, "entryentity.scheduleseq desc", 1);
        int maxSeq = 0;
        if (CollectionUtils.isNotEmpty(maxSeqColl)) {
            maxSeq = maxSeqColl.get(0).getInt("scheduleseq");
        }
        return maxSeq;
    }

    private void updateScheduleQty(BigDecimal scheduleQty, ManualScheduleDetailModel detailModel) {
        detailModel.setScheduleQty(scheduleQty);
        detailModel.setStatus(ManualDetailStatusEnum.UPDATE.getValue());
    }

    /**
     * 判断是否是数字
     */
    private boolean isNumberStr(String str) {
        // Pattern.matches needs the whole string to match: digits with an optional fractional
        // part, and no sign, exponent, leading dot or grouping separator.
        String regex = "\\d+(\\.\\d+)?";
        return Pattern.matches(regex, str);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // savetempdata needs no follow-up here; dorefresh rebuilds the grid, and deleteplan
        // deletes the plan in the cell cached by the last cellClick.
        if (!StringUtils.equals(OP_SAVETEMPDATA, operateKey)) {
            if (StringUtils.equals(OP_DOREFRESH, operateKey)) {
                refresh();
            } else if (StringUtils.equals(OP_DELETEPLAN, operateKey)) {
                String currFieldKey = getPageCache().get(CURRFIELDKEY);
                String currRowStr = getPageCache().get(CURRROW);
                // Nothing counts as selected until a display cell has been clicked, because only
                // cellClick fills these cache entries.
                if (StringUtils.isBlank(currFieldKey) || StringUtils.isBlank(currRowStr)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中单元格。",
                        "ManualScheduleDetailFormPlugin_4", "mmc-mps-formplugin", new Object[] {}));
                    return;
                }
                int currRow = Integer.parseInt(currRowStr);
                String storeFieldName = currFieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG);
                String storeValue = (String)getModel().getValue(storeFieldName, currRow);
                if (StringUtils.isBlank(storeValue)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中有计划的单元格。",
                        "ManualScheduleDetailFormPlugin_5", "mmc-mps-formplugin", new Object[] {}));
                    return;
                }
                deleteCellData(currFieldKey, currRow, storeFieldName, storeValue);
            }
        }
    }

    /**
     * 删除单元格的计划数据
     */
    private void deleteCellData(String currFieldKey, int currRow, String storeFieldName, String storeValue) {
        ManualScheduleDetailModel detailModel =
            SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
        // Marks the plan DELETE and passes it to the temporary record sync. It then clears the
        // display field without re-triggering propertyChanged, clears the store field, and sends
        // the negated quantity to the order, so a 40 unit plan sends -40.
        detailModel.setStatus(ManualDetailStatusEnum.DELETE.getValue());
        saveCellValueToTempData(storeFieldName, detailModel);
        setShowValue(currFieldKey, "", currRow);
        getModel().setValue(storeFieldName, "", currRow);
        // 扣减下达的计划数量
        String[] split = storeFieldName.split("_");
        updateOrderInfo(detailModel, split[0], detailModel.getScheduleQty().negate());
    }

    private void saveCellValueToTempData(String storeFieldKey, ManualScheduleDetailModel detailModel) {
        // The param id here comes from the grandparent view's workspace through
        // getWordSpaceParamId, while the other paths read it from this form's show parameter. Only
        // the "line" open type changes entry rows, but the record still gets a new modifytime and
        // is saved for any open type.
        if (StringUtils.isBlank(storeFieldKey) || detailModel == null) {
            return;
        }
        // 存到临时数据
        long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView().getParentView().getParentView());
        long tempDataId = ManualScheduleHelper.getTempDataId(paramId);
        // 临时数据不存在，直接返回
        if (tempDataId == 0) {
            return;
        }
        String openType = getOpenType();
        // 得到临时表dyn
        DynamicObject tempDyn =
            BusinessDataServiceHelper.loadSingle(tempDataId, "mps_scheduleplan_manual");
        // 打开类型为按生产线安排
        if (StringUtils.equals(openType, "line")) {
            // 取到生产线、日期、班次
            Long productLineId = getProductLineId(getView().getFormShowParameter());
            String[] split = storeFieldKey.split("_");
            String dateStr = split[0];
            String classIdStr = split[1];
            // 更新到临时表
            ManualUniqueJudgeModel uniqueJudgeModel = new ManualUniqueJudgeModel();
            uniqueJudgeModel.setMergeKey(detailModel.getMergeKey());
            uniqueJudgeModel.setPlanId(detailModel.getPlanId());
            uniqueJudgeModel.setScheduleLineId(productLineId);
            uniqueJudgeModel.setShiftClassId(Long.parseLong(classIdStr));
            uniqueJudgeModel.setScheduleDateStr(dateStr);
            uniqueJudgeModel.setScheduleSeq(detailModel.getScheduleSeq());
            // The status on the model decides the action: DELETE removes or marks the matching
            // row; UPDATE copies sequence, quantity, remark and custom value; INSERT appends a new
            // row built from the order.
            if (StringUtils.equals(detailModel.getStatus(), ManualDetailStatusEnum.DELETE.getValue())) {
                deleteTempData(tempDyn, uniqueJudgeModel);
            } else if (StringUtils.equals(detailModel.getStatus(), ManualDetailStatusEnum.UPDATE.getValue())) {
                Map<String, Object> updateDataMap = new HashMap<>(16);
                updateDataMap.put("scheduleseq", detailModel.getScheduleSeq());
                updateDataMap.put("scheduleqty", detailModel.getScheduleQty());
                updateDataMap.put("remark", detailModel.getRemark());
                updateDataMap.put("customvalue", detailModel.getCustomValue());
                updateTemp(tempDyn, uniqueJudgeModel, updateDataMap);
            } else if (StringUtils.equals(detailModel.getStatus(), ManualDetailStatusEnum.INSERT.getValue())) {
                DynamicObject orderDyn = getOrderDyn(getView(), detailModel.getMergeKey());
                // 订单dyn找不到数据，直接返回
                if (orderDyn == null) {
                    logger.info(String.format("mergeKey:%s 未找到订单数据", detailModel.getMergeKey()));
                    return;
                }
                insertTempData(tempDyn, productLineId, dateStr, classIdStr, detailModel, orderDyn);
            }
        }
        tempDyn.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {tempDyn});
    }

    private void insertTempData(DynamicObject tempDyn, Long productLineId, String dateStr, String classIdStr,
        ManualScheduleDetailModel detailModel, DynamicObject orderDyn) {
        // 构造数据存到临时表
        DynamicObjectCollection tempEntryColl = tempDyn.getDynamicObjectCollection("entryentity");
        DynamicObject tempEntryDyn = tempEntryColl.addNew();
        // 设置物料、生产组织、单位等信息
        setTempPlanMatInfo(this.getView(), orderDyn, tempEntryDyn);
        tempEntryDyn.set("rowstatus", detailModel.getStatus());
        tempEntryDyn.set("scheduleseq", detailModel.getScheduleSeq());
        tempEntryDyn.set("scheduleqty", detailModel.getScheduleQty());
        tempEntryDyn.set("mergekey", detailModel.getMergeKey());
        tempEntryDyn.set("remark", detailModel.getRemark());
        tempEntryDyn.set("customvalue", detailModel.getCustomValue());
        tempEntryDyn.set("scheduleline", productLineId);
        tempEntryDyn.set("shitfclass", Long.parseLong(classIdStr));
        Date scheduleDate = ManualScheduleHelper.parseDate(dateStr);
        tempEntryDyn.set("scheduledate", scheduleDate);
        tempEntryDyn.set("starttime", detailModel.getBeginDate());
        tempEntryDyn.set("endtime", detailModel.getEndDate());
        // 计算基本数量
        DynamicObject baseUnitDyn = tempEntryDyn.getDynamicObject("baseunit");
        DynamicObject matDyn = tempEntryDyn.getDynamicObject("materiel");
        // 临时表中没有基本单位时，从物料中获取
        if (baseUnitDyn == null) {
            // When setTempPlanMatInfo left no base unit, the unit is loaded from the bd_material
            // baseunit field; if no material record is found, baseunit stays null.
            DynamicObject matDynWithUnit = BusinessDataServiceHelper.loadSingle(matDyn.get("id"), "bd_material",
                "baseunit");
            if (matDynWithUnit != null) {
                baseUnitDyn = matDynWithUnit.getDynamicObject("baseunit");
            }
        }
        tempEntryDyn.set("baseunit", baseUnitDyn);
        // The base quantity is the schedule quantity converted from the row's unit to the base
        // unit.
        BigDecimal baseQty = SchedulePlanHelper.getDesQtyConv(matDyn.getLong("id"), tempEntryDyn.getLong("unit.id"),
            detailModel.getScheduleQty(), baseUnitDyn);
        tempEntryDyn.set("schedulebaseqty", baseQty);
        // New rows always get biz type "A", the same value cellDoubleClick requires before a plan
        // can be edited, and plan id 0.
        tempEntryDyn.set("biztype", "A");
        tempEntryDyn.set("planid", 0L);
    }

    private void updateTemp(DynamicObject tempDyn, ManualUniqueJudgeModel uniqueJudgeModel,
        Map<String, Object> updateDataMap) {
        // 查找临时表中对应的行
        DynamicObjectCollection tempEntryColl = tempDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject tempEntryDyn : tempEntryColl) {
            if (!StringUtils.equals(tempEntryDyn.getString("mergekey"), uniqueJudgeModel.getMergeKey())
                || tempEntryDyn.getLong("planid.id") != uniqueJudgeModel.getPlanId().longValue()
                || tempEntryDyn.getLong("scheduleline.id") != uniqueJudgeModel.getScheduleLineId().longValue()
                || tempEntryDyn.getLong("shitfclass.id") != uniqueJudgeModel.getShiftClassId().longValue()
                || tempEntryDyn.getInt("scheduleseq") != uniqueJudgeModel.getScheduleSeq().intValue()
                || !StringUtils.equals(ManualScheduleHelper.formatDate(tempEntryDyn.getDate("scheduledate")),
                    uniqueJudgeModel.getScheduleDateStr())) {
                continue;
            }
            // 将待更新的字段值写到临时表
            for (Map.Entry<String, Object> updateDataEntry : updateDataMap.entrySet()) {
                tempEntryDyn.set(updateDataEntry.getKey(), updateDataEntry.getValue());
            }
            String rowStatus = tempEntryDyn.getString("rowstatus");
            // 新增或已删除的行不置为更新状态
            if (!StringUtils.equals(rowStatus, ManualDetailStatusEnum.INSERT.getValue())
                && !StringUtils.equals(rowStatus, ManualDetailStatusEnum.DELETE.getValue())) {
                tempEntryDyn.set("rowstatus", ManualDetailStatusEnum.UPDATE.getValue());
            }
            break;
        }
    }

    private void deleteTempData(DynamicObject tempDyn, ManualUniqueJudgeModel uniqueJudgeModel) {
        // Uses the same six-field match as updateTemp and handles only the first match. The status
        // is set to DELETE before the check; a row that was still INSERT is then removed from the
        // collection, while any other row stays with DELETE status. Removing through the iterator
        // keeps the loop valid.
        DynamicObjectCollection tempEntryColl = tempDyn.getDynamicObjectCollection("entryentity");
        // 遍历删除
        for (Iterator<DynamicObject> iterator = tempEntryColl.iterator(); iterator.hasNext();) {
            DynamicObject tempEntryDyn = iterator.next();
            if (!StringUtils.equals(tempEntryDyn.getString("mergekey"), uniqueJudgeModel.getMergeKey())
                || tempEntryDyn.getLong("planid.id") != uniqueJudgeModel.getPlanId().longValue()
                || tempEntryDyn.getLong("scheduleline.id") != uniqueJudgeModel.getScheduleLineId().longValue()
                || tempEntryDyn.getLong("shitfclass.id") != uniqueJudgeModel.getShiftClassId().longValue()
                || tempEntryDyn.getInt("scheduleseq") != uniqueJudgeModel.getScheduleSeq().intValue()
                || !StringUtils.equals(ManualScheduleHelper.formatDate(tempEntryDyn.getDate("scheduledate")),
                    uniqueJudgeModel.getScheduleDateStr())) {
                continue;
            }
            String rowStatus = tempEntryDyn.getString("rowstatus");
            // 如果是新增的，直接删除，其余直接更新状态
            tempEntryDyn.set("rowstatus", ManualDetailStatusEnum.DELETE.getValue());
            if (StringUtils.equals(rowStatus, ManualDetailStatusEnum.INSERT.getValue())) {
                iterator.remove();
            }
            break;
        }
    }

    /**
     * 刷新，按产线和总计划进行刷新
     */
    private void refresh() {
        // 重新加载分录数据
        FormShowParameter showParameter = getView().getFormShowParameter();
        // 得到产线id、总计划id
        Long productLineId = getProductLineId(showParameter);
        // Rebuilds the grid rows from the work calendar for this form's line and param.
        Long paramId = getParamId(showParameter);
        // 获取工作日历模型
        List<ManualWorkCalendarModel> manualWorkCalendarModel = getManualWorkCalendarModel(showParameter);
        // 构造手工生产计划的dynamicObject，并初始化数据
        DynamicObject calendarDy =
            SchedulePlanHelper.initManualWorkCalendarDy(getModel().getDataEntityType(), productLineId, paramId,
                manualWorkCalendarModel);
        // 清空原来的数据
        DynamicObject oldDataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = oldDataEntity.getDynamicObjectCollection("entryentity");
        // The old entry collection is cleared and refilled with the newly built rows between
        // beginInit and endInit, and updateView then redraws the form.
        getModel().beginInit();
        entryColl.clear();
        entryColl.addAll(calendarDy.getDynamicObjectCollection("entryentity"));
        getModel().endInit();
        this.getView().updateView();
    }
}
