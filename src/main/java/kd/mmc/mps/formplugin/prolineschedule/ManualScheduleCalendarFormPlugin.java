/*
 * Builds a manual scheduling calendar grid whose columns are generated at runtime from fill
 * dimensions, so that each date column shows, per shift, a load-rate header, a remaining-capacity
 * header and an editable shift cell. loadCustomControlMetas computes the dimensions and a capacity
 * map, caches the calendars and the Base64 capacity map in the FormShowParameter custom params,
 * and sends the generated column layout. getEntityType registers a matching property for every
 * dynamic key, and createNewData fills the data and disables cells. beforeBindData and
 * onGetControl then supply runtime editors under those same keys. Key strings must agree across
 * registerEntityType, onGetControl and createEntryAp, or values will not bind to columns.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.common.model.FillDimensionModel;
import kd.mmc.mps.common.model.ManualDateModel;
import kd.mmc.mps.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.mps.common.model.ManualShiftModel;
import kd.mmc.mps.common.model.ManualWorkCalendarModel;
import kd.mmc.mps.mservice.plan.ScheduleWorkbenchService;
import kd.mmc.mps.mservice.plan.ScheduleWorkbenchServiceImpl;

public class ManualScheduleCalendarFormPlugin extends ManualScheduleDetailBasePlugin {

    /**
     * Form id of the plan-date dimension. Unlike date dimensions it gets a single plain text
     * property and editor keyed by this value, not one per shift.
     */
    protected static String PLANDATE = "plandate";
    // 工作台
    private static final String MPS_SCHEDULEWORKBENCH_EXT = "MPS_SCHEDULEWORKBENCH_EXT";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // The parent call runs first; the entity built here then replaces the new data through
        // e.setDataEntity.
        super.createNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long productLineId = getProductLineId(showParameter);
        Long paramId = getParamId(showParameter);
        // 从明细组织查询的工作日历
        List<ManualWorkCalendarModel> manualWorkCalendarModel = getManualWorkCalendarModel(showParameter);
        // 根据工作日历初始化单据表头数据
        DynamicObject calendarDy = SchedulePlanHelper.initManualWorkCalendarDy(this.getModel().getDataEntityType(), productLineId, paramId, manualWorkCalendarModel);
        // disableinfo holds a Base64-serialized Map<Integer, List<String>> of the cells to lock,
        // and it is read before the entity is handed to the event.
        String disableInfoStr = calendarDy.getString("disableinfo");
        e.setDataEntity(calendarDy);
        Map<Integer, List<String>> disableMap = (Map<Integer, List<String>>) SerializationUtils.deSerializeFromBase64(disableInfoStr);
        for (Map.Entry<Integer, List<String>> disableEntry : disableMap.entrySet()) {
            // Each integer key is passed as the index argument of setEnable together with its
            // field keys, which disables exactly those cells.
            this.getView().setEnable(Boolean.FALSE, disableEntry.getKey(), disableEntry.getValue().toArray(new String[0]));
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // 自定义控件，用于添加单据体动态字段
        FormShowParameter showParameter = (FormShowParameter)e.getSource();
        // The source of this event is the FormShowParameter, so the values cached here stay
        // available to later events of the same form.
        Long paramId = getParamId(showParameter);
        // 明细生产组织下所有的工作日历
        List<ManualWorkCalendarModel> calendarModels = SchedulePlanHelper.getWorkCalendatModelByOrgId(paramId);
        // Calendars are stored as JSON before getManualWorkCalendarModel is called on the next
        // lines, so dimension building uses this freshly loaded list.
        showParameter.setCustomParam("ManualWorkCalendarModel", SerializationUtils.toJsonString(calendarModels));

        Map<String,Object> mapEntry = new HashMap<>();
        Long productLineId = getProductLineId(showParameter);
        List<ManualWorkCalendarModel> manualWorkCalendarModels = getManualWorkCalendarModel(showParameter);

        List<FillDimensionModel> dimensionList = SchedulePlanHelper.getFillDimensionList(productLineId, paramId,manualWorkCalendarModels);
        // Shift ids from all dimensions limit the capacity query to the shifts that actually
        // appear as columns.
        Set<Long> shiftIdList = SchedulePlanHelper.getShiftIdList(dimensionList);
        List<Date> planDateList = new ArrayList<>(16);
        Set<Long> productLineIdList = new HashSet<>(1);
        productLineIdList.add(productLineId);

        // The plan dates from the schedule date list form the date axis of the capacity query;
        // each ManualDateModel contributes one Date.
        List<ManualDateModel> dateList = ManualScheduleHelper.getScheduleDateList(paramId, Boolean.FALSE);
        for (ManualDateModel manualDateModel : dateList) {
            Date date = manualDateModel.getDate();
            planDateList.add(date);
        }
        //获取产能、负荷率 key(产线 + 日期 + 班次id)
        Map<String, ManualSchedulPlanCalResultModel> capacityLoadRate = SchedulePlanHelper.getCapacityLoadRate(productLineIdList, shiftIdList, planDateList, null, paramId);
        // Cached as Base64 so that beforeBindData can rebuild identical headers through
        // getCapacityLoadRateMap without querying capacity again. That makes this event a
        // precondition for binding.
        showParameter.setCustomParam("CapacityLoadRate", SerializationUtils.serializeToBase64(capacityLoadRate));
        EntryAp entryAp = createEntryAp(dimensionList, capacityLoadRate,productLineId);
        mapEntry.put("id", "entryentity");
        // Only the generated "columns" part of the control is sent, under the entry id
        // entryentity, so the client grid gets the dynamic headers while keeping its other
        // settings.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // 克隆实体类型并注册动态字段
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The original entity type is cloned so that the dynamic properties are added to a
            // copy rather than to the shared metadata.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            cloneNotSupportedException.printStackTrace();
        }
        // If cloning fails, the trace is printed and no new type is set, so the form keeps the
        // original type without the dynamic properties.
        if (null != newMainType) {
            registerEntityType(newMainType);
            e.setNewEntityType(newMainType);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long paramId = getParamId(formShowParameter);
        List<ManualWorkCalendarModel> manualWorkCalendarModel = getManualWorkCalendarModel(formShowParameter);
        // 生成产能填充维度(动态生成班次列和日期列)
        List<FillDimensionModel> dimensionList = SchedulePlanHelper.getFillDimensionList(getProductLineId(formShowParameter),paramId,manualWorkCalendarModel);
        // Reads the capacity map cached by loadCustomControlMetas, so header texts here match the
        // columns already sent to the client.
        Map<String, ManualSchedulPlanCalResultModel> capacityLoadRateMap = getCapacityLoadRateMap(formShowParameter);
        Long productLineId = getProductLineId(formShowParameter);
        EntryAp dynamicEntryAp = createEntryAp(dimensionList, capacityLoadRateMap,productLineId);
        // 创建动态字段
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        // Only one level is expanded: a top-level field is built directly, and for a group each
        // direct child is built as it is. Deeper nesting is left to buildRuntimeControl of that
        // child.
        for (ControlAp<?> ap : dynamicEntryAp.getItems()) {
            // 字段
            if (ap instanceof EntryFieldAp) {
                Control fieldEdit = ((EntryFieldAp)ap).buildRuntimeControl();
                // Each runtime control must be bound to this view before it joins the grid, or it
                // cannot reach the model.
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
                continue;
            }
            if (ap instanceof EntryFieldGroupAp) {
                List<ControlAp<?>> items = ((EntryFieldGroupAp)ap).getItems();
                for (ControlAp<?> controlAp : items) {
                    Control fieldEdit = controlAp.buildRuntimeControl();
                    fieldEdit.setView(this.getView());
                    entryGrid.getItems().add(fieldEdit);
                }
            }
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The dimension list is rebuilt on every call, so the set of matching keys always follows
        // the current show parameters.
        List<FillDimensionModel> dimensionList = SchedulePlanHelper.getFillDimensionList(getProductLineId(formShowParameter),getParamId(formShowParameter), getManualWorkCalendarModel(formShowParameter));
        if ("entryentity".equals(key)) {
            // A fresh grid replaces the one the framework supplied; it ends up with the original
            // items plus one editor per dynamic column.
            EntryGrid entryGrid = new EntryGrid();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            EntryGrid oGrid = (EntryGrid)e.getControl();
            if (oGrid == null) {
                // When the event carries no grid, the entryentity control is found by a
                // depth-first search of the form's root items.
                oGrid = (EntryGrid)findControl();
            }
            for (FillDimensionModel fillDimension : dimensionList) {
                // 根据field构建多行文本/文本框
                if (fillDimension.getField() instanceof TextAreaField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = fillDimension.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextAreaEdit textAreaEdit = new TextAreaEdit();
                            // Key form: dimension form id, "_", shift id, then SHOW_END_FLAG. It
                            // matches the property registered in registerEntityType and the field
                            // id built in addWorkingDayGroups.
                            textAreaEdit.setKey(fillDimension.getFormId() + "_" + shiftModel.getShiftId() + SHOW_END_FLAG);
                            textAreaEdit.setEntryKey("entryentity");
                            textAreaEdit.setView(this.getView());
                            textAreaEdit.setFireEvtUp(Boolean.TRUE);
                            oGrid.getItems().add(textAreaEdit);
                        }
                    }
                } else if (fillDimension.getField() instanceof TextField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = fillDimension.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextEdit fieldEdit = new TextEdit();
                            // Only the text before the first underscore is used as the date part;
                            // for form id "d1_x" and shift 3 the key is "d1_3" followed by
                            // STORE_END_FLAG.
                            String[] split = fillDimension.getFormId().split("_");
                            String dateKey = split[0];
                            fieldEdit.setKey(dateKey + "_" + shiftModel.getShiftId()+ STORE_END_FLAG);
                            fieldEdit.setEntryKey("entryentity");
                            fieldEdit.setView(this.getView());
                            fieldEdit.setFireEvtUp(Boolean.TRUE);
                            oGrid.getItems().add(fieldEdit);
                        }
                    }
                    // The plan-date editor is added without a shift suffix and, unlike the others,
                    // is not set to fire events upward.
                    if (PLANDATE.equals(fillDimension.getFormId())) {
                        TextEdit fieldEdit = new TextEdit();
                        fieldEdit.setKey(fillDimension.getFormId());
                        fieldEdit.setEntryKey("entryentity");
                        fieldEdit.setView(this.getView());
                        oGrid.getItems().add(fieldEdit);
                    }
                }
            }

            // Dynamic editors were appended to the original grid's items first, so this copy
            // carries both the static and the generated editors.
            entryGrid.getItems().addAll(oGrid.getItems());
            e.setControl(entryGrid);
        } else {
            // For any other key, every generated key is compared with the requested one, and a
            // matching editor replaces the event's control. If nothing matches, the control the
            // framework supplied is kept.
            for (FillDimensionModel fillDimensionModel : dimensionList) {
                String formId = fillDimensionModel.getFormId();
                if (fillDimensionModel.getField() instanceof TextAreaField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = fillDimensionModel.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextAreaEdit textAreaEdit = new TextAreaEdit();
                            String matchKey = formId + "_" + shiftModel.getShiftId() + SHOW_END_FLAG;
                            if (key.equals(matchKey)) {
                                textAreaEdit.setKey(key);
                                textAreaEdit.setEntryKey("entryentity");
                                textAreaEdit.setView(this.getView());
                                textAreaEdit.setFireEvtUp(Boolean.TRUE);
                                e.setControl(textAreaEdit);
                            }
                        }
                    }
                } else if (fillDimensionModel.getField() instanceof TextField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = fillDimensionModel.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextEdit fieldEdit = new TextEdit();
                            // Same date-part rule as in the grid branch, so single-control lookups
                            // resolve the same keys the grid registered.
                            String[] split = formId.split("_");
                            String dateKey = split[0];
                            String matchKey =  dateKey + "_" + shiftModel.getShiftId() + STORE_END_FLAG;
                            if (key.equals(matchKey)) {
                                fieldEdit.setKey(key);
                                fieldEdit.setEntryKey("entryentity");
                                fieldEdit.setView(this.getView());
                                fieldEdit.setFireEvtUp(Boolean.TRUE);
                                e.setControl(fieldEdit);
                            }
                        }
                    }
                    if (PLANDATE.equals(formId)) {
                        TextEdit fieldEdit = new TextEdit();
                        fieldEdit.setKey(formId);
                        fieldEdit.setEntryKey("entryentity");
                        fieldEdit.setView(this.getView());
                        fieldEdit.setFireEvtUp(Boolean.TRUE);
                        e.setControl(fieldEdit);
                    }
                }
            }
        }
    }


    /**
     * Turns the dimension list into a header tree of field groups; an empty list yields an entry
     * with no columns.
     */
    private EntryAp createEntryAp( List<FillDimensionModel> dimensionList,Map<String, ManualSchedulPlanCalResultModel> capacityLoadRate,Long productLineId){
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(Boolean.FALSE);
        // Sets the entry's order-and-filter option to 1 on the generated layout.
        entryAp.setOrderAndFilter(1);

        if (dimensionList.size() > 0) {
            for (FillDimensionModel fillDimension : dimensionList) {
                String formId = fillDimension.getFormId();
                String name = fillDimension.getName();
                // Dimensions whose name contains STORE_END_FLAG get no header column here,
                // although registerEntityType and onGetControl still create their properties and
                // editors.
                if (name.contains(STORE_END_FLAG)) {
                    continue;
                }
                // Week columns get per-shift capacity headers, while other dimensions get the
                // fixed label header used as the leading column.
                if (fillDimension.getIsWeekColumn()) {
                    handleWeekDimension(entryAp, fillDimension, formId, name,capacityLoadRate,productLineId);
                } else {
                    handleNormalDimension(entryAp, formId, name);
                }
            }
        }
        return entryAp;
    }
    private void registerEntityType(MainEntityType newMainType) {
        // Properties are added to the entry named entryentity of the cloned type, which is the
        // same entry the editors and columns use.
        EntryType entryType = (EntryType)newMainType.getAllEntities().get("entryentity");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<FillDimensionModel> dimensionList = SchedulePlanHelper.getFillDimensionList(getProductLineId(formShowParameter),getParamId(formShowParameter), getManualWorkCalendarModel(formShowParameter));
        // An empty dimension list leaves the cloned type unchanged apart from the clone itself.
        if (dimensionList.size() > 0) {
            for (FillDimensionModel dimension : dimensionList) {
                String formId = dimension.getFormId();

                if (dimension.getField() instanceof TextAreaField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = dimension.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextAreaProp textAreaProp = new TextAreaProp();
                            textAreaProp.setName(formId + "_" + shiftModel.getShiftId() + SHOW_END_FLAG);
                            entryType.addProperty(textAreaProp);
                        }
                    }
                } else if (dimension.getField() instanceof TextField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = dimension.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextProp fieldProp = new TextProp();
                            // The property name uses the date part before the first underscore,
                            // exactly as onGetControl builds the editor key, so the stored shift
                            // value binds to it.
                            String[] split = formId.split("_");
                            String dateKey = split[0];
                            fieldProp.setName(dateKey +  "_" + shiftModel.getShiftId() + STORE_END_FLAG);
                            entryType.addProperty(fieldProp);
                        }
                    }
                    if (PLANDATE.equals(formId)) {
                        TextProp fieldProp = new TextProp();
                        fieldProp.setName(formId);
                        entryType.addProperty(fieldProp);
                    }
                }
            }
        }
    }


    /**
     * Nests under the date header either one load-rate chain per shift on a work day, or a single
     * zero-valued chain on a non-work day. A dimension without a calendar model gets only its top
     * group.
     */
    private void handleWeekDimension(EntryAp entryAp, FillDimensionModel fillDimension, String formId, String name,Map<String, ManualSchedulPlanCalResultModel> capacityLoadRate,Long productLineId) {
        EntryFieldGroupAp mainGroup = createFieldGroup(formId, name);

        ManualWorkCalendarModel calendarModel = fillDimension.getManualWorkCalendarModel();
        if (calendarModel != null) {
            if (calendarModel.getWorkDay()) {
                for (ManualShiftModel shiftModel : calendarModel.getShiftModels()) {
                    long shiftId = shiftModel.getShiftId();
                    // Capacity lookup key of product line, form id and shift id, matching the keys
                    // cached in loadCustomControlMetas.
                    String key = productLineId + "_" + formId + "_" + shiftId;
                    ManualSchedulPlanCalResultModel manualSchedulPlanCalResultModel = capacityLoadRate.getOrDefault(key, null);
                    // A missing entry or a zero rate shows "0"; any other value is rounded to two
                    // places HALF_UP, so 85.456 becomes "85.46" and the header later reads
                    // "85.46%".
                    String loadRate = manualSchedulPlanCalResultModel == null ? "0" : manualSchedulPlanCalResultModel.getLoadRate().compareTo(BigDecimal.ZERO) == 0 ? "0" : manualSchedulPlanCalResultModel.getLoadRate().setScale(2, RoundingMode.HALF_UP).toString();
                    // Remaining capacity follows the same rule, e.g. 7.125 becomes "7.13" and a
                    // missing or zero value becomes "0".
                    String remainCapacity = manualSchedulPlanCalResultModel == null ? "0" : manualSchedulPlanCalResultModel.getRemainCapacity().compareTo(BigDecimal.ZERO) == 0 ? "0" : manualSchedulPlanCalResultModel.getRemainCapacity().setScale(2, RoundingMode.HALF_UP).toString();
                    addWorkingDayGroups(mainGroup, formId + "_" + shiftId, shiftModel.getShiftName(), loadRate, remainCapacity,key);
                }
            } else {
                // The non-work-day key has no shift part because no shifts are expanded for that
                // date.
                String key = productLineId + "_" + formId;
                addNonWorkingDayGroups(mainGroup, formId,key);
            }
        }
        entryAp.getItems().add(mainGroup);
    }

    private void handleNormalDimension(EntryAp entryAp, String formId, String name) {
        EntryFieldGroupAp mainGroup = createFieldGroup(formId, name);

        // The leading column repeats the header levels of the date columns as labels: load rate,
        // then remaining capacity in hours, then shift. This keeps the header rows aligned.
        EntryFieldGroupAp loadRateGroup = createFieldGroup(formId, ResManager.loadKDString("产能负荷率","ManualScheduleCalendarFormPlugin_0","mmc-mps-formplugin",new Object[0]));
        mainGroup.getItems().add(loadRateGroup);

        EntryFieldGroupAp remainingCapacityGroup = createFieldGroup(formId, ResManager.loadKDString("剩余产能（小时）","ManualScheduleCalendarFormPlugin_1","mmc-mps-formplugin",new Object[0]));
        loadRateGroup.getItems().add(remainingCapacityGroup);

        EntryFieldAp shiftField = createTextField(formId, ResManager.loadKDString("班次","ManualScheduleCalendarFormPlugin_2","mmc-mps-formplugin",new Object[0]));
        // The label column is locked for both new and edit states, so users cannot type into it.
        shiftField.setLock("new,edit");
        setWidth(shiftField, "130px");
        // 获取扩展分组
        List<EntryFieldGroupAp> dayGroups  = getNormalDimension();
        // Extension groups, if any, are nested between the remaining-capacity label and the shift
        // field, the same way as in the date columns.
        setExtGroup(dayGroups, remainingCapacityGroup, shiftField );
        entryAp.getItems().add(mainGroup);
    }

    private void addNonWorkingDayGroups(EntryFieldGroupAp mainGroup, String formId,String key) {
        // Non-work days show fixed headers "0%" and "0", and every group in this chain uses the
        // plain form id as its id.
        EntryFieldGroupAp loadRateGroup = createFieldGroup(formId, "0%");
        EntryFieldGroupAp remainingCapacityGroup = createFieldGroup(formId, "0");
        // 获取非工作日扩展分组
        List<EntryFieldGroupAp> nonWorkingDayGroups = getDayGroups(key);
        // The text-area cell has an empty header and is locked for new and edit states.
        EntryFieldAp shiftField = createTextAreaField(formId,"");
        shiftField.setLock("new,edit");


        mainGroup.getItems().add(loadRateGroup);
        loadRateGroup.getItems().add(remainingCapacityGroup);
        setExtGroup(nonWorkingDayGroups, remainingCapacityGroup, shiftField);

    }
    protected List<EntryFieldGroupAp> getDayGroups(String key ){
        // Extension groups come from the workbench service through the extension point. The result
        // is only captured if the lambda runs; otherwise null is returned and setExtGroup falls
        // back to no extension levels.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(), ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<List<EntryFieldGroupAp>> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent(service -> {
            List<EntryFieldGroupAp> entryFieldGroupAps = service.addNonWorkingDayGroups(key);
            reference.set(entryFieldGroupAps);
            return reference.get();
        });
        return reference.get();
    }

    protected List<EntryFieldGroupAp> getWeekDayGroups(String key){
        // Same pattern as getDayGroups, but asks for work-day groups for the given capacity key.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(), ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<List<EntryFieldGroupAp>> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent(service -> {
            List<EntryFieldGroupAp> entryFieldGroupAps = service.addHandleWeekDimension(key);
            reference.set(entryFieldGroupAps);
            return reference.get();
        });
        return reference.get();
    }
    protected List<EntryFieldGroupAp> getNormalDimension(){
        // Same pattern, with no key, for the label column's extra levels.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(), ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<List<EntryFieldGroupAp>> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent(service -> {
            List<EntryFieldGroupAp> entryFieldGroupAps = service.addHandleNormalDimension();
            reference.set(entryFieldGroupAps);
            return reference.get();
        });
        return reference.get();
    }
    /**
     * The list is turned into a chain: the first group goes under remaining capacity, each group
     * holds the next, and the last holds the shift field. For groups [A, B] this gives remaining >
     * A > B > shift; for a null or empty list the shift field goes directly under remaining
     * capacity.
     */
    private void setExtGroup(List<EntryFieldGroupAp> weekDayGroups, EntryFieldGroupAp remainingCapacityGroup, EntryFieldAp shiftField) {
        if (weekDayGroups!= null && weekDayGroups.size() > 0) {
            // 将第一个元素添加到remainingCapacityGroup
            remainingCapacityGroup.getItems().add(weekDayGroups.get(0));
            // 依次将后一个分组嵌套到前一个分组中
            for (int i = 0; i < weekDayGroups.size(); i++) {
                EntryFieldGroupAp currentGroup = weekDayGroups.get(i);
                if (i < weekDayGroups.size() - 1) {
                    EntryFieldGroupAp nextGroup = weekDayGroups.get(i + 1);
                    currentGroup.getItems().add(nextGroup);
                } else {
                    // 最后一个分组中加入班次字段
                    currentGroup.getItems().add(shiftField);
                }
            }
        } else {
            remainingCapacityGroup.getItems().add(shiftField);
        }
    }

    private void addWorkingDayGroups(EntryFieldGroupAp mainGroup, String formId, String shiftName, String loadRate, String remainingCapacity, String key) {
        // Group ids get the LOADRATE_FLAG and REMAININGCAPACITY_FLAG suffixes, so each shift's
        // headers have distinct ids under the same date.
        EntryFieldGroupAp loadRateGroup = createFieldGroup(formId + LOADRATE_FLAG, loadRate + "%");
        EntryFieldGroupAp remainingCapacityGroup = createFieldGroup(formId + REMAININGCAPACITY_FLAG, remainingCapacity);

        // 创建班次字段
        EntryFieldAp shiftField = createTextAreaField(formId + SHOW_END_FLAG, shiftName);
        // 用于存储班次的值
        EntryFieldAp shiftFieldValue = createTextField(formId + STORE_END_FLAG, shiftName + STORE_END_FLAG );
        setWidth(shiftFieldValue, "125px");
        shiftFieldValue.setVisible("");

        // 获取工作日扩展分组
        List<EntryFieldGroupAp> weekDayGroups= getWeekDayGroups(key);

        mainGroup.getItems().add(loadRateGroup);
        loadRateGroup.getItems().add(remainingCapacityGroup);
        setExtGroup(weekDayGroups, remainingCapacityGroup, shiftField );

    }

    /**
     * The same string is used as id and key, so group ids follow the form id passed in.
     */
    private EntryFieldGroupAp createFieldGroup(String formId, String name) {
        EntryFieldGroupAp group = new EntryFieldGroupAp();
        group.setId(formId);
        group.setKey(formId);
        group.setName(new LocaleString(name));
        return group;
    }

    /**
     * The field's id, key and inner TextField id all share the form id, which is how the column
     * binds to the registered property of that name. The field fires update events and centers its
     * text.
     */
    private EntryFieldAp createTextField(String formId, String name) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(formId);
        fieldAp.setKey(formId);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        fieldAp.setTextAlign("center");
        TextField textField = new TextField();
        textField.setId(formId);
        fieldAp.setField(textField);
        return fieldAp;
    }
    /**
     * Same as createTextField but backed by a TextAreaField with a fixed width of 125px.
     */
    private EntryFieldAp createTextAreaField(String formId, String name) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(formId);
        fieldAp.setKey(formId);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        fieldAp.setTextAlign("center");
        setWidth(fieldAp, "125px");
        TextAreaField textField = new TextAreaField();
        textField.setId(formId);
        fieldAp.setField(textField);
        return fieldAp;
    }

    /**
     * 获取产能负荷率
     * @param showParameter
     * @return
     */
    private Map<String, ManualSchedulPlanCalResultModel> getCapacityLoadRateMap(final FormShowParameter showParameter) {
        // Reads the Base64 map written by loadCustomControlMetas, so this only works after that
        // event has run for the same show parameter.
        String paramString = (String)showParameter.getCustomParam("CapacityLoadRate");
        return (Map<String, ManualSchedulPlanCalResultModel>) SerializationUtils.deSerializeFromBase64(paramString);
    }

    private Control findControl() {
        FormRoot root = (FormRoot)this.getView().getRootControl();
        // Starts the search from the items of the form root.
        return this.findControl("entryentity", root.getItems());
    }

    /**
     * Depth-first search: the first control whose key matches wins, containers are searched
     * recursively, and null is returned when no control matches.
     */
    private Control findControl(final String key, final List<Control> items) {
        for (final Control ctl : items) {
            if (key.equals(ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                final Control subCtl = this.findControl(key, ((Container)ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    private void setWidth(final EntryFieldAp fieldAp, final String width) {
        // The width is wrapped in a LocaleString because the metadata stores it as a localized
        // value.
        fieldAp.setWidth(new LocaleString(width));
    }
}
