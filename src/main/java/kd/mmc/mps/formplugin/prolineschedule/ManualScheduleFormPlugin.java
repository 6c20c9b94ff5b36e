/*
 * Runs a manual production scheduling form. It loads unscheduled orders, groups them by the
 * configured merge dimensions into grid rows, and adds one quantity column for each schedule date
 * read for the parameter id passed in as paramIdStr. Edits are made in child forms opened inside
 * the production-line and date tabs. Those edits live in a temporary manual plan document whose
 * entries carry an insert, update or delete row status. Saving splits those entries by status and
 * data source and writes them to the schedule plan entity and the temporary table in one new
 * transaction; refresh rebuilds the temporary document from current plans. The page cache holds
 * the current tab key and each opened child's page id, and the MPS_SCHEDULEWORKBENCH_EXT extension
 * can add fields and filters or replace steps.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.common.enums.ManualDetailStatusEnum;
import kd.mmc.mps.common.enums.ManualOriginStatusEnum;
import kd.mmc.mps.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.mps.common.model.FillDimensionModel;
import kd.mmc.mps.common.model.ManualDateModel;
import kd.mmc.mps.common.util.MpsPlanIDGen;
import kd.mmc.mps.mservice.plan.ScheduleWorkbenchService;
import kd.mmc.mps.mservice.plan.ScheduleWorkbenchServiceImpl;

/**
 * @description 人工排产
 */
public class ManualScheduleFormPlugin extends AbstractFormPlugin implements TabSelectListener, RowClickEventListener {
    
    private static final Log logger = LogFactory.getLog(ManualScheduleFormPlugin.class);
    /** 生产线页签标识 */
    private static final String LINE_FORMID = "mps_manual_schedu_line";
    /** tab容器 */
    private static final String TAB_AP = "tabap";
    /**
     * Page-cache keys. "currTab" holds one of these, and each of these keys holds the page id of
     * the child form opened in that tab; the material tab never gets a child from
     * showInContainerForm.
     */
    private static final String PRODUCELINE_TAB = "producelinetab";
    private static final String DATE_TAB = "datetab";
    private static final String MAT_TAB = "mattab";
    /** 分录标识 */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**日期格式化*/
    SimpleDateFormat sdf = new SimpleDateFormat("yy/M/d");
    /**
     * Entity number whose runtime form and entity metadata supply the grid's base entry columns
     * and the entity metadata bound to the dynamic quantity fields.
     */
    private static final String MPS_MANUAL_SCHEDULE = "mps_manual_schedule";
    /**人工排产插件业务扩展点*/
    private static final String MPS_SCHEDULEWORKBENCH_EXT = "MPS_SCHEDULEWORKBENCH_EXT";
    /**订单的 原始单位字段*/
    private static final String FIELD_SOURCEUNIT = "sourceunit";
    /**
     * Header fields are read as is, while entry fields are aliased to plain names so grouping and
     * rows can refer to locknum, pushnum, scheduledunlockqty and unscheduledqty. Because entry
     * fields are selected, one order yields one row per entry, which is why
     * getOrderQtyMapByMergekey de-duplicates by orderid.
     */
    private static final String unscheduledSelectFields =
            "id orderid,materiel,schedustatus,orderqty,sourceunit,demanddate,mergekey,"
                    + "entryentity.locknum locknum,entryentity.pushnum pushnum,entryentity.scheduledunlockqty "
                    + "scheduledunlockqty,entryentity.unscheduledqty unscheduledqty";
    /**
     * The temporary plan's mergekey is aliased planmergekey so it does not collide with the
     * order's mergekey when orderSchduleMap joins the two datasets.
     */
    private static final String schedulplanSelectFields = "entryentity.mergekey planmergekey,entryentity.scheduleqty scheduleqty,"
                                                          + "entryentity.scheduledate scheduledate";
    /**
     * Date column keys, filled as a side effect of getFillDimensionList; getDataEntity and
     * getOverDateCellStyleList iterate it and only see dates added by an earlier call on this
     * instance.
     */
    private Set<String> scheduleDateList = new HashSet<>(16);
    /**
     * Merge-dimension key to base data entity id, only for dimensions backed by a BasedataProp;
     * getDataEntity uses it to load full base data objects for those columns instead of raw ids.
     */
    private Map<String, String> baseDataEntityKeyMap = new HashMap<>(16);
    //不需要加时间列的字段
    String[] lockFields = {"materiel", "materielname", "schedustatus", "orderqty", "unscheduledqty", "sourceunit",
                            "demanddate", "schduleqty", "scheduledunlockqty", "locknum", "pushnum"};
    /**
     * Keys of grid columns kept visible; beforeBindData hides every other runtime column. It is
     * built from lockFields, extension fields, merge keys and the date keys that getDataEntity
     * writes.
     */
    Set<String> displayFields = new HashSet<>(16);
    /**
     * Listens for tab switches and grid row events. A missing tab control is tolerated, but the
     * entryentity grid is assumed to exist.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tabap = this.getControl(TAB_AP);
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }
    
    
    /**
     * Sends the client the entry grid's column metadata, including the per-date quantity columns
     * that createEntryAp adds, so the dynamic columns exist on the page.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        Map<String, Object> mapEntry = new HashMap<>();
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        EntryAp entryAp = this.createEntryAp(this.getParamId(showParameter));
        mapEntry.put("id", KEY_ENTRYENTITY);
        //合并字段，时间字段列等编辑控件
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }
    
    /**
     * Swaps in a cloned entity type carrying one extra quantity property per schedule date, so the
     * model can hold values for the dynamic columns while the original type is left as it was. If
     * cloning fails, the stack trace is printed and the original type stays in use.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();

        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) (oldMainType.clone());
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            cloneNotSupportedException.printStackTrace();
        }
        if (null != newMainType) {
            this.registerEntityType(newMainType);
            e.setNewEntityType(newMainType);
        }
    }
    
    /**
     * Builds runtime controls for every entry column, dynamic ones included, attaches them to this
     * view and adds them to the grid. A top-level column whose key is not in displayFields is
     * hidden; children of container controls are attached and added, but their visibility is left
     * alone.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryAp entryAp = this.createEntryAp(this.getParamId(this.getView().getFormShowParameter()));
        IFormView formView = getView();
        EntryGrid entryGrid = formView.getControl("entryentity");
        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();

        displayFields.addAll(Arrays.asList(lockFields));
        // The extension may return extra order-detail field keys to keep visible. A null result,
        // an empty result or a null inner list adds nothing.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(), ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        List<List> results = pluginProxy.callReplaceIfPresent(service -> service.getOrderDetailExtFields());
        if (results != null && !results.isEmpty()) {
            for (List<String> fieldList : results) {
                if (fieldList != null) {
                    displayFields.addAll(fieldList);
                }
            }
        }
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(formView);
            entryGrid.getItems().add(fieldEdit);
            String key = fieldEdit.getKey();
            if (!displayFields.contains(key)) {
                this.getView().setVisible(false, key);
            }
            if(fieldEdit instanceof Container) {
                List<Control> listCol = ((Container) fieldEdit).getItems();
                for (Control col : listCol) {
                    col.setView(formView);
                    entryGrid.getItems().add(col);
                }
            }
        }
    }
    
    /**
     * Once the rows are bound, marks the date cells that fall after each row's demand date, using
     * the styles from getOverDateCellStyleList.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int rowCount = getModel().getEntryRowCount(KEY_ENTRYENTITY);
        DynamicObject[] entryEntity = getModel().getEntryEntity(KEY_ENTRYENTITY, 0, rowCount);
        List<CellStyle> styles = this.getOverDateCellStyleList(entryEntity);
        EntryGrid control = (EntryGrid) this.getControl("entryentity");
        control.setCellStyle(styles);
    }
    
    /**
     * Supplies the runtime control the platform asks for by key. A date column key gets a fresh
     * QtyEdit bound to the entry. The entry grid key gets a new grid holding the original grid's
     * items plus one QtyEdit per date. Any other key keeps the default control.
     * getFillDimensionList is recomputed on every call, which also refills scheduleDateList and
     * baseDataEntityKeyMap.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        List<FillDimensionModel> dimensionList = getFillDimensionList(getParamId(this.getView().getFormShowParameter()));
        Optional<FillDimensionModel> first = dimensionList.stream()
                .filter(x -> x.getFormId().equals(e.getKey()))
                .findFirst();
        if (first.isPresent()) {
            FillDimensionModel element = first.get();
            String formId = element.getFormId();
            if (element.getField() instanceof QtyField) {
                QtyEdit qtyEdit = new QtyEdit();
                qtyEdit.setKey(formId);
                qtyEdit.setEntryKey(KEY_ENTRYENTITY);
                qtyEdit.setView(getView());
                e.setControl(qtyEdit);
            }
        } else if (KEY_ENTRYENTITY.equals(key)) {
            EntryGrid entryGrid = new EntryGrid();
            entryGrid.setView(getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            EntryGrid oGrid = (EntryGrid) e.getControl();
            //容错
            if (oGrid == null) {
                // When the event carries no grid, the entryentity control is looked up by walking
                // the view's control tree.
                oGrid = (EntryGrid) this.findControl();
            }
            for (FillDimensionModel fillDimension : dimensionList) {
                String formId = fillDimension.getFormId();
                if (fillDimension.getField() instanceof QtyField) {
                    QtyEdit qtyEdit = new QtyEdit();
                    qtyEdit.setKey(formId);
                    qtyEdit.setEntryKey(KEY_ENTRYENTITY);
                    qtyEdit.setView(getView());
                    oGrid.getItems().add(qtyEdit);
                }
            }
            // The replacement grid copies the items after the QtyEdits were appended, so the date
            // editors are included.
            entryGrid.getItems().addAll(oGrid.getItems());
            e.setControl(entryGrid);
        }
    }
    
    /**
     * Rebuilds the temporary manual plan from saved schedule plans before building rows, so the
     * scheduled quantities that getDataEntity reads from that temporary data match the saved
     * plans.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        this.initTempData();
        e.setDataEntity(this.getDataEntity());
    }
    
    /**
     * Opens the production-line child form in its tab once the new data exists; this also records
     * it as currTab.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showInContainerForm(PRODUCELINE_TAB);
    }
    
    
    /**
     * Before the switch, the child of the tab being left (date or line only) is told to flush its
     * edits into the temporary data. The target tab is then opened or refreshed.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String preTabKey = this.getPageCache().get("currTab");
        if(StringUtils.equals(preTabKey, DATE_TAB) || StringUtils.equals(preTabKey, PRODUCELINE_TAB)) {
            this.saveDataToTemp(preTabKey);
        }
        String tabKey = evt.getTabKey();
        showInContainerForm(tabKey);
    }
    
    /**
     * Opens the unscheduled orders list filtered to the clicked row's mergekey and to the order
     * context id held in the parent view's page cache. A missing or blank context id makes
     * Long.parseLong throw.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "entryentity")) {
            String mergeKey = (String) this.getModel().getValue("mergekey", evt.getRow());
            String orderCtxId = this.getOrderCtxId();
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mps_unscheduledorders", false);
            QFilter qFilter = new QFilter("mergekey", "=", mergeKey);
            qFilter.and(new QFilter("ctxid", "=", Long.parseLong(orderCtxId)));
            showParameter.getListFilterParameter().setFilter(qFilter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * For torefresh, the current child's edits are flushed unless fromParam is "1". If any
     * temporary entries then match the temp-data filter, the user is asked to confirm and this run
     * is cancelled; confirmCallBack starts it again. For tosave, the flush comes first so that
     * afterDoOperation persists the latest edits.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if (StringUtils.equals(source.getOperateKey(), "torefresh")) {
            String fromParam = source.getOption().getVariableValue("fromParam", "");
            // fromParam "1" is only set by confirmCallBack; returning here lets the confirmed
            // refresh run without asking again.
            if(StringUtils.equals(fromParam, "1")) {
                return;
            }
            String preTabKey = this.getPageCache().get("currTab");
            if(StringUtils.equals(preTabKey, DATE_TAB) || StringUtils.equals(preTabKey, PRODUCELINE_TAB)) {
                this.saveDataToTemp(preTabKey);
                QFilter tempDataFilter = ManualScheduleHelper.getTempDataFilter(getView());
                // Any temporary entry matching the helper's filter counts as an unsaved change.
                boolean hasNoSave = QueryServiceHelper.exists("mps_scheduleplan_manual", new QFilter[] {tempDataFilter});
                if(hasNoSave) {
                    String msg = ResManager.loadKDString("存在未保存的修改，刷新将丢失本次修改内容，是否继续？", "ManualScheduleFormPlugin_1",
                                                         "mmc-mps-formplugin", new Object[0]);
                    getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("refreshConfirm", this));
                    args.setCancel(true);
                }
            }

        } else if (StringUtils.equals(source.getOperateKey(), "tosave")) {
            String preTabKey = this.getPageCache().get("currTab");
            if(StringUtils.equals(preTabKey, DATE_TAB) || StringUtils.equals(preTabKey, PRODUCELINE_TAB)) {
                this.saveDataToTemp(preTabKey);
            }
        }
    }
    
    /**
     * On Yes, runs torefresh again with fromParam "1", which skips the unsaved-change check, and
     * needTips "true", which keeps the success notice in refreshData. Any other answer leaves the
     * cancelled refresh undone.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if(StringUtils.equals(event.getCallBackId(), "refreshConfirm") && event.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("fromParam", "1");
            operateOption.setVariableValue("needTips", "true");
            this.getView().invokeOperation("torefresh", operateOption);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Save writes the temporary entries to schedule plans and then refreshes the current tab's
        // child so it shows the saved state. A failure in saveTempDataToPlan throws, so the
        // notification and the parent flag are skipped.
        if (StringUtils.equals(args.getOperateKey(), "tosave")) {
            this.saveTempDataToPlan();
            String  currTab = this.getPageCache().get("currTab");
            String childPageIdStr = this.getPageCache().get(currTab);
            if (StringUtils.isNotBlank(childPageIdStr)) {
                this.refreshChildView(childPageIdStr);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "ManualScheduleFormPlugin_2", "mmc-mps-formplugin", new Object[0]));
            // A successful save leaves showManualSchedule = "1" in the parent view's page cache.
            this.getView().getParentView().getPageCache().put("showManualSchedule", "1");
        } else if (StringUtils.equals(args.getOperateKey(), "torefresh")) {
            this.refreshData((FormOperate) args.getSource());
        } else if (StringUtils.equals(args.getOperateKey(), "closepage")) {
            // Closes the parent view. sendFormAction pushes the parent's queued actions to the
            // client, because this form's response alone would not carry them.
            this.getView().getParentView().close();
            this.getView().sendFormAction(this.getView().getParentView());
        } else if (StringUtils.equals(args.getOperateKey(), "updatescheduleqty")) {
            this.updateScheduleQty(args);
        }
    }
    
    /**
     * Runs the child form's savetempdata operation and sends that child's actions to the client.
     * It does nothing when no child page id is cached for the tab.
     */
    private void saveDataToTemp(String tabKey) {
        String childPageId = this.getPageCache().get(tabKey);
        if(StringUtils.isBlank(childPageId)){
            return;
        }
        IFormView childView = this.getView().getView(childPageId);
        childView.invokeOperation("savetempdata");
        this.getView().sendFormAction(childView);
    }
    /**
     * Rebuilds the temporary data from saved plans. It then drops the cached child page ids of all
     * three tabs, so showInContainerForm opens new child forms instead of refreshing stale ones,
     * and replaces the grid rows with freshly built ones.
     */
    private void refreshData(FormOperate formOperate) {
        this.initTempData();
        this.getPageCache().remove(PRODUCELINE_TAB);
        this.getPageCache().remove(DATE_TAB);
        this.getPageCache().remove(MAT_TAB);
        DynamicObject dataEntity = this.getDataEntity();
        DynamicObject oldDataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = oldDataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
        // The rows are swapped on the model's own entry collection between beginInit and endInit,
        // and updateView then redraws the whole form.
        this.getModel().beginInit();
        entryColl.clear();
        entryColl.addAll(dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY));
        this.getModel().endInit();
        this.getView().updateView();
        showInContainerForm(PRODUCELINE_TAB);
        String fromParam = formOperate.getOption().getVariableValue("fromParam", "");
        // 未带来源参数或要求提示时，提示“刷新成功”
        String needTips = formOperate.getOption().getVariableValue("needTips", "");
        // A plain refresh has no fromParam and shows the notice. The confirmed refresh has
        // fromParam "1" and needTips "true" and also shows it. Only a call with fromParam set and
        // needTips not "true" stays silent.
        if(StringUtils.isBlank(fromParam) || StringUtils.equals(needTips, "true")) {
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。",
                                                                             "ManualScheduleFormPlugin_3", "mmc-mps-formplugin", new Object[0]));
        }
    }
    /**
     * Hands every operation variable to the extension's updateScheduleQty. It returns without
     * doing anything unless subtract, mergekey and date are all non-blank.
     */
    private void updateScheduleQty(AfterDoOperationEventArgs args) {
        AbstractOperate updateOperate = (AbstractOperate) args.getSource();
        OperateOption option = updateOperate.getOption();
        Map<String, String> variables = option.getVariables();
        String subtract = variables.get("subtract");
        String mergeKey = variables.get("mergekey");
        String dateStr = variables.get("date");
        if (StringUtils.isBlank(subtract) || StringUtils.isBlank(mergeKey) || StringUtils.isBlank(dateStr)){
            return;
        }
        PluginProxy<ScheduleWorkbenchService> pluginProxy =
                PluginProxy.create(new ScheduleWorkbenchServiceImpl(), ScheduleWorkbenchService.class,
                                   MPS_SCHEDULEWORKBENCH_EXT, null);
        pluginProxy.callReplaceIfPresent(service ->{
            service.updateScheduleQty(getView(), variables);
            return null;
        });
    }
    /**
     * Runs dorefresh on the given child form and sends that child's resulting actions to the
     * client.
     */
    private void refreshChildView(String childPageIdStr) {
        IFormView childView = this.getView().getView(childPageIdStr);
        OperateOption operateOption = OperateOption.create();
        childView.invokeOperation("dorefresh", operateOption);
        this.getView().sendFormAction(childView);
    }
    
    /**
     * Reads every temporary entry matching the temp-data filter, groups the entries by row status
     * and turns each group into positional value arrays for plans and for the temporary table.
     * Entries with any status other than delete, insert or update are ignored. All lists then go
     * to saveDataToTable.
     */
    private void saveTempDataToPlan() {
        QFilter tempDataFilter = ManualScheduleHelper.getTempDataFilter(getView());
        Map<String, String> fieldToTableMap = ManualScheduleHelper.getFieldToTableMap("haveentry");
        // Value arrays are filled in this sorted field order and later matched by position to
        // ManualScheduleHelper.getSchedulePlanField, so both must list the plan fields in the same
        // order.
        List<String> fieldList = fieldToTableMap.keySet().stream().sorted().collect(Collectors.toList());
        // id and rowstatus are needed by the query and the grouping, so they are added for
        // queryField only. They are removed again with planid so the arrays hold only plan fields;
        // updatePlan and insertPlan append the plan id themselves.
        fieldList.add("entryentity.id");
        fieldList.add("entryentity.rowstatus");
        String queryField = String.join(",", fieldList);
        fieldList.remove("entryentity.planid");
        fieldList.remove("entryentity.id");
        fieldList.remove("entryentity.rowstatus");
        //保存正常数据的
        List<Object> deleteIdList = new ArrayList<>(10);
        List<Object[]> insertList = new ArrayList<>(10);
        List<Object[]> updateList = new ArrayList<>(10);
        //保存无需源单写回的
        List<Object> noOrderDeleteIdList = new ArrayList<>(10);
        List<Object[]> noOrderInsertList = new ArrayList<>(10);
        List<Object[]> noOrderUpdateList = new ArrayList<>(10);
        //保存缓存数据的
        List<Object> tempDeleteIdList = new ArrayList<>(10);
        List<Object[]> tempUpdateList = new ArrayList<>(10);
        List<Object[]> tempInsertList = new ArrayList<>(10);
        DynamicObjectCollection tempColl = QueryServiceHelper.query(
                "mps_scheduleplan_manual", queryField, new QFilter[] {tempDataFilter});
        Map<String, List<DynamicObject>> tempMap = tempColl.stream().collect(Collectors.groupingBy(x -> x.getString("entryentity.rowstatus")));
        for (Map.Entry<String, List<DynamicObject>> tempEntry : tempMap.entrySet()) {
            String rowStatus = tempEntry.getKey();
            List<DynamicObject> tempDynList = tempEntry.getValue();
            if(StringUtils.equals(rowStatus, ManualDetailStatusEnum.DELETE.getValue())) {
                this.deletePlan(deleteIdList, noOrderDeleteIdList, tempDeleteIdList, tempDynList);
            } else if(StringUtils.equals(rowStatus, ManualDetailStatusEnum.INSERT.getValue())) {
                this.insertPlan(fieldList, insertList, noOrderInsertList, tempInsertList, tempDynList);
            } else if(StringUtils.equals(rowStatus, ManualDetailStatusEnum.UPDATE.getValue())) {
                this.updatePlan(fieldList, updateList, noOrderUpdateList, tempUpdateList, tempDynList);
            }
        }
        this.saveDataToTable(deleteIdList, noOrderDeleteIdList, updateList, noOrderUpdateList, insertList, noOrderInsertList,
                             tempDeleteIdList, tempUpdateList, tempInsertList);
    }
    
    /**
     * Runs all writes in a new transaction in a fixed order: plan deletes, plan updates, plan
     * inserts, and then temporary-table cleanup. The write-back variants pass the option from
     * SchedulePlanHelper.getScheduleOp with this parameter and order context; the others pass a
     * plain option. Any exception, including the KDBizException of a failed delete or from
     * saveScheduleData, is logged, marks the transaction for rollback and is rethrown with its
     * message. The handle is always closed in finally.
     */
    private void saveDataToTable(List<Object> deleteIdList, List<Object> noOrderDeleteIdList, List<Object[]> updateList, List<Object[]> noOrderUpdateList,
                                 List<Object[]> insertList, List<Object[]> noOrderInsertList,
                                 List<Object> tempDeleteIdList, List<Object[]> tempUpdateList, List<Object[]> tempInsertList) {
        DBRoute dbRoute = DBRoute.of("scm");
        Long paramId = this.getParamId(getView().getFormShowParameter());
        String orderCtxId = this.getOrderCtxId();
        TXHandle txHandle = TX.requiresNew();
        try {
            //有需要源单写回的删除
            if(CollectionUtils.isNotEmpty(deleteIdList)) {
                OperateOption scheduleOp = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE),
                                                                            String.valueOf(paramId), orderCtxId,
                                                                            String.valueOf(Boolean.TRUE));
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",
                                                      "mps_schedulplan_s",
                                                      deleteIdList.toArray(new Object[0]), scheduleOp);
                if (!deleteResult.isSuccess()) {
                    throw new KDBizException(SchedulePlanHelper.getErrDetail(deleteResult));
                }
            }
            // 无需源单写回的删除
            if(CollectionUtils.isNotEmpty(noOrderDeleteIdList)) {
                OperationResult noOrderDeleteResult = OperationServiceHelper.executeOperate("delete",
                                                      "mps_schedulplan_s",
                                                      noOrderDeleteIdList.toArray(new Object[0]), OperateOption.create());
                if (!noOrderDeleteResult.isSuccess()) {
                    throw new KDBizException(SchedulePlanHelper.getErrDetail(noOrderDeleteResult));
                }
            }

            // 有需要源单写回的更新
            if(CollectionUtils.isNotEmpty(updateList)) {
                this.saveScheduleData(updateList, Boolean.TRUE, Boolean.TRUE);
            }
            // 无需源单写回的更新
            if(CollectionUtils.isNotEmpty(noOrderUpdateList)) {
                this.saveScheduleData(noOrderUpdateList, Boolean.TRUE, Boolean.FALSE);
            }
            // 有需要源单写回的新增
            if(CollectionUtils.isNotEmpty(insertList)) {
                this.saveScheduleData(insertList, Boolean.FALSE, Boolean.TRUE);
            }
            // 无需源单写回的新增
            if(CollectionUtils.isNotEmpty(noOrderInsertList)) {
                this.saveScheduleData(noOrderInsertList, Boolean.FALSE, Boolean.FALSE);
            }
            // 删除缓存中的数据
            if(CollectionUtils.isNotEmpty(tempDeleteIdList)) {
                SqlBuilder deleteSqlBuilder = new SqlBuilder();
                // Temporary entries marked deleted are removed by entry id, after their plans were
                // deleted above.
                deleteSqlBuilder.append("delete from t_mps_manualplandetail where", new Object[0]);
                deleteSqlBuilder.appendIn(" fentryid ", tempDeleteIdList);
                DB.execute(dbRoute, deleteSqlBuilder);
            }
            // 新增插入主表id
            if(CollectionUtils.isNotEmpty(tempInsertList)) {
                // Parameters come from insertPlan as [planId, "", entry id]. They store the newly
                // generated plan id in fplanid and set frowstatus to an empty string, in batches
                // of 5000 rows.
                StringBuilder insertSql =
                        new StringBuilder("update t_mps_manualplandetail set fplanid = ?, frowstatus = ? where fentryid = ?;");
                for (List<Object[]> objects : ManualScheduleHelper.partitionList(tempInsertList, 5000)) {
                    DB.executeBatch(dbRoute, insertSql.toString(), objects);
                }
            }
            // 更新暂存表状态，非新增
            if(CollectionUtils.isNotEmpty(tempUpdateList)) {
                // Parameters come from updatePlan as ["", entry id]; only the row status is
                // changed, again in batches of 5000.
                StringBuilder updateSql = new StringBuilder("update t_mps_manualplandetail set frowstatus = ? where fentryid = ? ;");
                for (List<Object[]> objects : ManualScheduleHelper.partitionList(tempUpdateList, 5000)) {
                    DB.executeBatch(dbRoute, updateSql.toString(), objects);
                }
            }
        } catch(Exception throwable) {
            logger.error("ManualScheduleFormPlugin-save ",throwable);
            txHandle.markRollback();
            throw new KDBizException(ResManager.loadKDString("保存失败:%s",
                                                             "ManualScheduleFormPlugin_0", "mmc-mps-formplugin", new Object[]{throwable.getMessage()}));
        }finally {
            if(null != txHandle) {
                txHandle.close();
            }
        }
    }
    
    /**
     * With isUpdate, existing plans are loaded and overwritten; without it, new plan objects are
     * built. needWriteBack chooses between the scheduling option with order context and a plain
     * option carrying fromWorkBench and paramId. On failure, the result message and every
     * validation error message are joined one per line and thrown, which rolls back the whole
     * transaction in saveDataToTable.
     */
    private void saveScheduleData(List<Object[]> planValuesList, Boolean isUpdate, Boolean needWriteBack) {
        List<DynamicObject> planDyList = new ArrayList<>(10);
        List<String> schedulePlanField = ManualScheduleHelper.getSchedulePlanField();
        String[] schedulePlanFieldArray = schedulePlanField.toArray(new String[0]);
        if(isUpdate) {
            planDyList.addAll(this.getUpdateDyList(planValuesList, schedulePlanFieldArray));
        } else {
            planDyList.addAll(this.getAddDyList(planValuesList, schedulePlanFieldArray));
        }
        OperateOption operateOption = null;
        Long paramId = this.getParamId(this.getView().getFormShowParameter());
        if(needWriteBack) {
            String orderCtxId = this.getOrderCtxId();
            operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramId), orderCtxId, String.valueOf(Boolean.TRUE));
        } else {
            operateOption = OperateOption.create();
            operateOption.setVariableValue("fromWorkBench", String.valueOf(Boolean.TRUE));
            operateOption.setVariableValue("paramId", String.valueOf(paramId));
        }
        OperationResult result = SaveServiceHelper
                .saveOperate("mps_schedulplan_s", planDyList.toArray(new DynamicObject[0]), operateOption);
        if(!result.isSuccess()){
            //显示校验结果
            ValidateResultCollection validateResult = result.getValidateResult();
            StringBuilder stringBuilder = new StringBuilder();
            if (StringUtils.isNotBlank(result.getMessage())) {
                stringBuilder.append(result.getMessage()).append("\r\n");
            }
            List<ValidateResult> validateErrors = validateResult.getValidateErrors();
            for (ValidateResult validateError : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                for (OperateErrorInfo errorInfo : allErrorInfo) {
                    stringBuilder.append(errorInfo.getMessage()).append("\r\n");
                }
            }
            throw new KDBizException(stringBuilder.toString());
        }
    }

    /**
     * The last element of each array is the plan id. All ids are loaded in one call and matched
     * back by id, and the preceding elements are set positionally. For example, [v0, v1, 123] sets
     * field[0]=v0 and field[1]=v1 on plan 123. Arrays whose plan no longer loads are dropped
     * without error.
     */
    private List<DynamicObject> getUpdateDyList(List<Object[]> updatetList, String[] schedulePlanFieldArray) {
        List<DynamicObject> updateDyList = new ArrayList<>(10);
        List<Object> idList = new ArrayList<>(16);
        for (Object[] obj : updatetList) {
            Object id = obj[obj.length - 1];
            idList.add(id);
        }
        DynamicObject[] updateData = BusinessDataServiceHelper.load(idList.toArray(new Object[0]),
                                                    EntityMetadataCache.getDataEntityType("mps_schedulplan_s"));
        Map<Object, DynamicObject> idToDataMap = new HashMap<>(updateData.length);
        for (DynamicObject data : updateData) {
            Object dataId = data.get("id");
            idToDataMap.put(dataId, data);
        }
        for (Object[] obj : updatetList) {
            Object currentId= obj[obj.length - 1];
            DynamicObject existingData = idToDataMap.get(currentId);
            if (existingData != null) {
                for (int i = 0; i < obj.length - 1; i++) {
                    String field = schedulePlanFieldArray[i];
                    Object value = obj[i];
                    existingData.set(field, value);
                }
                updateDyList.add(existingData);
            }
        }
        return updateDyList;
    }
    
    /**
     * Every element, including the plan id and bill number at the end, is set positionally, so
     * schedulePlanFieldArray needs at least as many entries as each array. For a field containing
     * "_id", the name before its first "_id" also receives the value when the plan type has that
     * property, for example materiel_id also sets materiel.
     */
    private List<DynamicObject> getAddDyList(List<Object[]> insertList, String[] schedulePlanFieldArray) {
        List<DynamicObject> insertDyList = new ArrayList<>(10);
        for (Object[] obj : insertList) {
            DynamicObject schedulePlanDy =
                    new DynamicObject(EntityMetadataCache.getDataEntityType("mps_schedulplan_s"));
            for (int i = 0; i < obj.length; i++) {
                String field = schedulePlanFieldArray[i];
                Object value = obj[i];
                schedulePlanDy.set(field, value);
                if(field.contains("_id")) {
                    String baseDataField = field.split("_id")[0];
                    if(schedulePlanDy.containsProperty(baseDataField)) {
                        schedulePlanDy.set(baseDataField, value);
                    }
                }
            }
            insertDyList.add(schedulePlanDy);
        }
        return insertDyList;
    }
    
    /**
     * Each array holds the plan fields followed by the entry's existing plan id, which
     * getUpdateDyList reads from the last slot. Rows whose data source is CAL or ADJUST_HAVE_ORDER
     * go to the write-back list and all others to the no-order list. Every entry also queues a
     * ["", entry id] status reset.
     */
    private void updatePlan(List<String> fieldList, List<Object[]> updateList, List<Object[]> noOrderUpdateList,
                            List<Object[]> tempUpdateList, List<DynamicObject> tempDynList) {
        for (DynamicObject tempDyn : tempDynList) {
            Object[] values = new Object[fieldList.size() + 1];
            for (int i = 0; i < fieldList.size(); i++) {
                values[i] = tempDyn.get(fieldList.get(i));
            }
            values[fieldList.size()] = tempDyn.getLong("entryentity.planid");
            if(StringUtils.equals(tempDyn.getString("entryentity.datasource"), SchedulePlanDataSourceEnum.CAL.getValue()) ||
               StringUtils.equals(tempDyn.getString("entryentity.datasource"), SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue())) {
                updateList.add(values);
            } else {
                noOrderUpdateList.add(values);
            }
            Object[] tempValues = new Object[2];
            tempValues[0] = "";
            tempValues[1] = tempDyn.getLong("entryentity.id");
            tempUpdateList.add(tempValues);
        }
    }
    
    /**
     * Plan ids and bill numbers are generated for the whole group up front, and entry i receives
     * the i-th bill number. Each array holds the plan fields, then the new plan id, then the bill
     * number. The same plan id is queued with the entry id so the temporary row can be linked to
     * the plan it produced.
     */
    private void insertPlan(List<String> fieldList, List<Object[]> insertList, List<Object[]> noOrderInsertList,
                           List<Object[]> tempInsertList, List<DynamicObject> tempDynList) {
        String orgId = ManualScheduleHelper.getOrgId(this.getView());
        MpsPlanIDGen mpsPlanIDGen = new MpsPlanIDGen(tempDynList.size());
        String[] billNos = ManualScheduleHelper.getBillNos(orgId, tempDynList.size());
        for (int i = 0; i < tempDynList.size(); i++) {
            DynamicObject tempDyn = tempDynList.get(i);
            Object[] values = new Object[fieldList.size() + 2];
            for (int j = 0; j < fieldList.size(); j++) {
                values[j] = tempDyn.get(fieldList.get(j));
            }
            long planId = mpsPlanIDGen.next();
            values[fieldList.size()] = planId;
            values[fieldList.size() + 1] = billNos[i];
            if(StringUtils.equals(tempDyn.getString("entryentity.datasource"), SchedulePlanDataSourceEnum.CAL.getValue()) ||
               StringUtils.equals(tempDyn.getString("entryentity.datasource"), SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue())) {
                insertList.add(values);
            } else {
                noOrderInsertList.add(values);
            }
            Object[] tempValues = new Object[3];
            tempValues[0] = planId;
            tempValues[1] = "";
            tempValues[2] = tempDyn.getLong("entryentity.id");
            tempInsertList.add(tempValues);
        }
    }
    
    /**
     * Plan ids are split between write-back and plain deletes using the same data-source rule as
     * updatePlan. Every entry id is queued for removal from the temporary table, whichever list
     * its plan went to.
     */
    private void deletePlan(List<Object> deleteIdList, List<Object> noOrderDeleteIdList, List<Object> tempDeleteIdList,
                            List<DynamicObject> tempDynList) {
        tempDynList.forEach(x -> {
            if(StringUtils.equals(x.getString("entryentity.datasource"), SchedulePlanDataSourceEnum.CAL.getValue()) ||
               StringUtils.equals(x.getString("entryentity.datasource"), SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue())) {
                deleteIdList.add(x.getLong("entryentity.planid"));
            } else {
                noOrderDeleteIdList.add(x.getLong("entryentity.planid"));
            }
            tempDeleteIdList.add(x.getLong("entryentity.id"));
        });
    }
    
    /**
     * Makes the temporary manual plan mirror the saved schedule plans for this parameter's
     * production org and planning window. Only plans with a quantity above zero are copied. It
     * returns at once when no parameter id is found.
     */
    private void initTempData() {
        long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        if (paramId == 0) {
            return;
        }
        DynamicObject paramDyn =
                SchedulePlanHelper.queryComputeParam(paramId, "produceorg, proplandate, plandays");
        Date startDate = paramDyn.getDate("proplandate");
        // With proplandate on day D and plandays 7, the filter below keeps schedule dates from D
        // through D+7, both ends included.
        Date endDate = DateUtils.addDay(startDate, paramDyn.getInt("plandays"));
        QFilter orgFilter = new QFilter("productorg", "=", paramDyn.getLong("produceorg"));
        QFilter timeFilter = new QFilter("scheduledate", ">=", startDate)
                .and(new QFilter("scheduledate", "<=", endDate));
        QFilter qtyFilter = new QFilter("scheduleqty", ">", BigDecimal.ZERO);
        Map<String, String> fieldToTableMap = ManualScheduleHelper.getFieldToTableMap("noentry");
        // The plan's own id is selected under the key "id" instead of a planid field. After "id"
        // leaves fieldSet, each entry copies the remaining fields and stores that id in planid.
        fieldToTableMap.remove("planid");
        fieldToTableMap.put("id", "fplanid");
        Set<String> fieldSet = fieldToTableMap.keySet();
        String fieldStr = String.join(",", fieldSet);
        DynamicObjectCollection planColl = QueryServiceHelper.query(
                "mps_schedulplan_s", fieldStr, new QFilter[] {orgFilter, timeFilter, qtyFilter});
        long tempDataId = ManualScheduleHelper.getTempDataId(paramId);
        DynamicObject manualDyn;
        // The first run for a parameter creates a new temporary document with a generated id, this
        // parameter, the current user and bill status "A".
        if (tempDataId == 0) {
            manualDyn = new DynamicObject(
                    EntityMetadataCache.getDataEntityType("mps_scheduleplan_manual"));
            manualDyn.set("id", ID.genLongId());
            manualDyn.set("paramid", paramId);
            manualDyn.set("creator", RequestContext.get().getCurrUserId());
            manualDyn.set("billstatus", "A");
            manualDyn.set("createtime", new Date());
        } else {
            // An existing document has all its entries cleared, so rows with pending statuses from
            // earlier edits are replaced by the current plans.
            manualDyn = BusinessDataServiceHelper.loadSingle(tempDataId, "mps_scheduleplan_manual");
            manualDyn.getDynamicObjectCollection(KEY_ENTRYENTITY).clear();
        }
        manualDyn.set("modifytime", new Date());
        DynamicObjectCollection entryColl = manualDyn.getDynamicObjectCollection(KEY_ENTRYENTITY);
        fieldSet.remove("id");
        for (DynamicObject planDyn : planColl) {
            DynamicObject entryDyn = entryColl.addNew();
            for (String field : fieldSet) {
                entryDyn.set(field, planDyn.get(field));
            }
            entryDyn.set("planid", planDyn.get("id"));
        }
        // The timestamp and entries are set on either branch before this single save.
        SaveServiceHelper.save(new DynamicObject[] {manualDyn});
    }
    
    /**
     * Builds a fresh data object whose entry rows are the unscheduled orders grouped by all merge
     * dimensions plus mergekey. Each row gets summed lock, push and unscheduled quantities, the
     * earliest demand date, de-duplicated order quantity, per-date scheduled quantities from the
     * temporary plan, and resolved material, unit and base data objects. The extension then
     * receives the finished rows.
     */
    private DynamicObject getDataEntity() {
        DynamicObject dynamicObject = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection(KEY_ENTRYENTITY);
        DynamicObjectType entryentityType = entryCol.getDynamicObjectType();

        DataSet order = this.getOrder();
        List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
        List<String> mergeKeyList = new ArrayList<>(16);
        for (String mergeKey : mergeDimension) {
            // Merge dimensions already among the fixed columns are skipped here but still take
            // part in grouping below; the others become visible columns.
            if(Arrays.asList(lockFields).contains(mergeKey)) continue;
            mergeKeyList.add(mergeKey);
            displayFields.add(mergeKey);
        }
        String[] groupFields = new String[mergeDimension.size() + 1];
        for(int i = 0; i< mergeDimension.size(); i++) {
            groupFields[i] = mergeDimension.get(i);
        }
        groupFields[mergeDimension.size()] = "mergekey";
        // The order dataset is read several times, so each consumer gets its own copy().
        Map<String, BigDecimal> orderQtyMapByMergekey = this.getOrderQtyMapByMergekey(order.copy());
        DataSet unscheduledqtyDs =
                order.copy().groupBy(groupFields).sum("locknum").sum("pushnum").sum("unscheduledqty")
                        .sum("scheduledunlockqty").min("demanddate").finish();
        order.close();
        Map<String, BigDecimal> orderSchduleMap = this.orderSchduleMap(unscheduledqtyDs.copy());

        Set<Long> materialList = new HashSet<>(16);
        Set<Long> unitList = new HashSet<>(16);
        Map<String, Set<Long>> baseDataMap = new HashMap<>(16);
        Map<String, Map<Object, DynamicObject>> baseDataDy = new HashMap<>(16);
        // First pass only collects material, unit and base data ids, so that each entity can then
        // be loaded with one query instead of one query per row.
        for (Row row : unscheduledqtyDs.copy()) {
            Long materiel = row.getLong("materiel");
            Long sourceUnit = row.getLong("sourceunit");
            materialList.add(materiel);
            unitList.add(sourceUnit);
            for (String mergeKey : mergeKeyList) {
                // Only merge dimensions registered as base data collect ids; other dimensions keep
                // their raw values later.
                if(baseDataEntityKeyMap.containsKey(mergeKey)) {
                    Set<Long> idList = baseDataMap.get(mergeKey);
                    if(null == idList) {
                        idList = new HashSet<>(16);
                    }
                    idList.add(row.getLong(mergeKey));
                    baseDataMap.put(mergeKey, idList);
                }
            }
        }
        for (String mergeKey : mergeKeyList) {
            if(baseDataEntityKeyMap.containsKey(mergeKey)) {
                String baseDataEntityId = baseDataEntityKeyMap.get(mergeKey);
                Set<Long> idList = baseDataMap.get(mergeKey);
                if(null != idList) {
                    QFilter qFilter = new QFilter("id", "in", idList);
                    Map<Object, DynamicObject> objectDynamicObjectMap = baseDataDy.get(mergeKey);
                    if(null == objectDynamicObjectMap) {
                        objectDynamicObjectMap = new HashMap<>(16);
                    }
                    objectDynamicObjectMap.putAll(BusinessDataServiceHelper.loadFromCache(baseDataEntityId, qFilter.toArray()));
                    baseDataDy.put(mergeKey, objectDynamicObjectMap);
                }
            }
        }
        QFilter qMaterial = new QFilter("id", "in", materialList);
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material",
                                                                                         qMaterial.toArray());
        QFilter qUnit = new QFilter("id", "in", unitList);
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache("bd_measureunits", qUnit.toArray());

        // This final pass reads the grouped dataset itself rather than a copy, so the dataset is
        // not read again afterwards.
        for (Row row : unscheduledqtyDs) {
            DynamicObject newRow = new DynamicObject(entryentityType);
            DynamicObject materiel = materialMap.get(row.getLong("materiel"));
            newRow.set("materiel", materiel);
            newRow.set("materiel_id", row.getLong("materiel"));
            DynamicObject sourceunit = unitMap.get(row.getLong("sourceunit"));
            newRow.set("sourceunit", sourceunit);
            newRow.set("sourceunit_id", row.getLong("sourceunit"));
            newRow.set("demanddate", row.getDate("demanddate"));
            String mergekey = row.getString("mergekey");
            newRow.set("mergekey", row.get("mergekey"));
            BigDecimal orderqty = orderQtyMapByMergekey.getOrDefault(mergekey, BigDecimal.ZERO);
            newRow.set("orderqty", orderqty);
            // The key is built the same way as in orderSchduleMap. With merge values M and L and
            // date d, planmergekey is "M_L_" and the lookup key "M_L__d". Blank dimension values
            // are left out, so both sides must skip the same blanks.
            StringBuilder planmergekey = new StringBuilder();
            for (String mergeKey : mergeDimension) {
                String merge = row.getString(mergeKey);
                if(StringUtils.isNotBlank(merge)) {
                    planmergekey.append(merge).append("_");
                }
            }

            BigDecimal schduleqty = BigDecimal.ZERO;
            for (String dateField : scheduleDateList) {
                String key = planmergekey + "_" + dateField;
                BigDecimal dateSchduleCount= orderSchduleMap.get(key);
                if(null == dateSchduleCount) {
                    dateSchduleCount = BigDecimal.ZERO;
                }
                newRow.set(dateField, dateSchduleCount);
                schduleqty = schduleqty.add(dateSchduleCount);
                // Each date column becomes visible and its quantity is added into schduleqty; a
                // date with no scheduled entry contributes zero.
                displayFields
                        .add(dateField);
            }
            newRow.set("schduleqty", schduleqty);

            BigDecimal unscheduledQty = (null == row.getBigDecimal("unscheduledqty") ? BigDecimal.ZERO : row.getBigDecimal("unscheduledqty"));
            // A negative unscheduled total is shown as zero.
            newRow.set("unscheduledqty",  unscheduledQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unscheduledQty);
            BigDecimal locknum = (null == row.getBigDecimal("locknum") ? BigDecimal.ZERO : row.getBigDecimal("locknum"));
            BigDecimal pushnum = (null == row.getBigDecimal("pushnum") ? BigDecimal.ZERO : row.getBigDecimal("pushnum"));
            BigDecimal scheduledunlockqty = (null == row.getBigDecimal("scheduledunlockqty") ? BigDecimal.ZERO : row.getBigDecimal("scheduledunlockqty"));
            newRow.set("locknum", locknum);
            newRow.set("pushnum", pushnum);
            newRow.set("scheduledunlockqty", scheduledunlockqty);
            //按锁定数量确定排产状态
            if (locknum.compareTo(BigDecimal.ZERO) == 0) {
                newRow.set("schedustatus", "A");
            } else if (locknum.compareTo(orderqty) == 0) {
                newRow.set("schedustatus", "B");
            } else if (locknum.compareTo(BigDecimal.ZERO) > 0 && locknum.compareTo(orderqty) < 0) {
                newRow.set("schedustatus", "C");
            } else if (locknum.compareTo(pushnum) == 0) {
                newRow.set("schedustatus", "D");
            }
            // Base data dimensions get the loaded object for the row's id; a missing id yields
            // null. Other dimensions keep the raw grouped value.
            for (String mergeKey : mergeKeyList) {
                if(baseDataDy.containsKey(mergeKey)) {
                    Map<Object, DynamicObject> objectDynamicObjectMap = baseDataDy.get(mergeKey);
                    newRow.set(mergeKey, objectDynamicObjectMap.get(row.getLong(mergeKey)));
                } else {
                    newRow.set(mergeKey, row.get(mergeKey));
                }
            }
            entryCol.add(newRow);
        }
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(), ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        // callReplace hands the completed entry collection to the extension, which may change the
        // rows in place before the object is returned.
        pluginProxy.callReplace(service -> {
            service.setDataEntity(entryCol);
            return null;
        });
        return dynamicObject;
    }

    /**
     * 获取单位字段控件
     * @return 单位字段控件id
     */
    protected String getUnitFieldKey(){
        // Returns the control id, not the key, of the first entry column whose key matches
        // sourceunit ignoring case, or null when there is none; createEntryAp uses it as the unit
        // field of the date quantity columns.
        EntryAp entryAp = getEntryApByMeta();
        List<ControlAp<?>> items = entryAp.getItems();
        String unitFieldId = null;
        for (ControlAp<?> ap:items){
            if(StringUtils.equalsIgnoreCase(ap.getKey(),FIELD_SOURCEUNIT)){
                unitFieldId = ap.getId();
                break;
            }
        }
        return unitFieldId;
    }
    /**
     * Records the target as currTab. A tab that already has a child page is refreshed. Otherwise,
     * for any tab but the material tab, mps_manual_schedu_line is opened inline in that tab's
     * container at full size, and its page id is cached so later visits refresh it instead of
     * opening another.
     */
    private void showInContainerForm(String targetKey) {
        this.getPageCache().put("currTab", targetKey);
        String targetPageId = this.getPageCache().get(targetKey);
        if(StringUtils.isNotBlank(targetPageId)) {
            this.refreshChildView(targetPageId);
        } else if(StringUtils.isBlank(targetPageId) && !StringUtils.equals(targetKey, MAT_TAB)){
            FormShowParameter formShowParameter =  new FormShowParameter();
            formShowParameter.setFormId(LINE_FORMID);
            // The date tab opens the child with openType "date"; every other tab reaching here, in
            // practice the production-line tab, uses "line".
            String type = StringUtils.equals(targetKey, DATE_TAB) ? "date" : "line";
            formShowParameter.setCustomParam("openType", type);
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(targetKey);
            StyleCss style = new StyleCss();
            style.setWidth("100%");
            style.setHeight("100%");
            formShowParameter.getOpenStyle().setInlineStyleCss(style);
            this.getView().showForm(formShowParameter);
            this.getPageCache().put(targetKey, formShowParameter.getPageId());
        }
    }
    
    /**
     * 寻找key对应的control
     *
     * @return control
     */
    private Control findControl() {
        // Searches the whole control tree under the form root for entryentity. When nothing
        // matches it returns a blank Control, never null.
        FormRoot root = (FormRoot) this.getView().getRootControl();
        Control control = this.findControl(KEY_ENTRYENTITY, root.getItems());
        if (null != control) {
            return control;
        }
        return new Control();
    }
    
    /**
     * 寻找key对应的control
     *
     * @param key
     * @param items
     * @return control
     */
    private Control findControl(String key, List<Control> items) {
        // Depth-first search that returns the first control whose key equals key, checking a
        // control before its children; it returns null when no control in the subtree matches.
        for (Control ctl : items) {
            if (key.equals(ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = this.findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }
    
    /**
     * The first argument becomes the cell's field key and the second its foreground colour. The
     * background is always #ffffff, and the style applies to one row index.
     */
    protected CellStyle getBackGroundColorCell(String fieldKey, Object foreColor, int rowIndex) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setBackColor("#ffffff");
        cellStyle.setForeColor((String) foreColor);
        cellStyle.setFieldKey(fieldKey);
        cellStyle.setRow(rowIndex);
        return cellStyle;
    }
    
    /**
     * For each row with a demand date, that date is formatted with sdf and compared as a date
     * with each date column key. Every key falling later gets a style at that row, for example
     * "24/5/10" against "24/5/9". Rows without a demand date get no styles.
     */
    private List<CellStyle> getOverDateCellStyleList(DynamicObject[] entryEntity) {
        List<CellStyle> styles = new ArrayList<>(16);
        for (int i = 0; i < entryEntity.length; i++) {
            DynamicObject row = entryEntity[i];
            Date demanddate = row.getDate("demanddate");
            if(null != demanddate) {
                String demandDateStr = sdf.format(demanddate);
                for (String dateKey : scheduleDateList) {
                    if (ManualScheduleHelper.parseDate(dateKey).compareTo(ManualScheduleHelper.parseDate(demandDateStr)) > 0) {
                        String colorStr = "#fb2323";
                        styles.add(this.getBackGroundColorCell(dateKey, colorStr, i));
                    }
                }
            }
        }
        return styles;
    }
    
    private String getOrderCtxId() {
        // The order context id is read from the parent view's page cache under ctxid, so it exists
        // only when this form is opened from a parent that stored it.
        return this.getView().getParentView().getPageCache().get("ctxid");
    }
    
    private Long getParamId(FormShowParameter showParameter) {
        // A missing or non-numeric paramIdStr custom parameter makes Long.parseLong throw
        // NumberFormatException.
        String paramIdStr = (String) showParameter.getCustomParam("paramIdStr");
        return Long.parseLong(paramIdStr);
    }
    
    private EntryAp createEntryAp(Long paramId) {
        // Adds one entry column per schedule date to the entryentity layout taken from metadata.
        // Date columns whose field is a QtyField get a new QtyField bound to this entity metadata,
        // use the sourceunit control as unit field and have data scope "[0,)". Any other field is
        // used as given. Each column is 100px wide, fires update events and uses the date string
        // as id, key and caption.
        String entity = MetadataDao.getIdByNumber(MPS_MANUAL_SCHEDULE, MetaCategory.Entity);
        EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entity, MetaCategory.Entity);
        EntryAp entryAp = this.getEntryApByMeta();
        List<ControlAp<?>> items = entryAp.getItems();
        String unitKey = this.getUnitFieldKey();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);
        List<FillDimensionModel> dimensionList = getFillDimensionList(paramId);
        if(dimensionList.size() > 0) {
            for (FillDimensionModel fillDimension : dimensionList) {
                EntryFieldAp dateFieldAp = new EntryFieldAp();
                dateFieldAp.setId(fillDimension.getFormId());
                dateFieldAp.setKey(fillDimension.getFormId());
                dateFieldAp.setWidth(new LocaleString("100px"));
                dateFieldAp.setName(new LocaleString(fillDimension.getName()));
                dateFieldAp.setFireUpdEvt(true);
                if(fillDimension.getField() instanceof QtyField) {
                    QtyField qtyField = new QtyField();
                    qtyField.setId(fillDimension.getFormId());
                    qtyField.setKey(fillDimension.getFormId());
                    qtyField.setEntityMetadata(entitymeta);
                    qtyField.setUnitFieldId(unitKey);
                    qtyField.setDataScope("[0,)");
                    dateFieldAp.setField(qtyField);
                } else {
                    dateFieldAp.setField(fillDimension.getField());
                }
                items.add(dateFieldAp);
            }
        }
        return entryAp;
    }
    
    protected EntryAp getEntryApByMeta() {
        // Reads the runtime form and entity metadata of mps_manual_schedule, binds them and
        // returns the form's entryentity layout item. If the form has no such item, a blank
        // EntryAp keyed entryentity is returned.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        String entityId = MetadataDao.getIdByNumber(MPS_MANUAL_SCHEDULE, MetaCategory.Entity);
        FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        formmeta.bindEntityMetadata(entitymeta);
        for (ControlAp<?> ap : formmeta.getItems()) {
            if (StringUtils.equals("entryentity", ap.getKey())) {
                entryAp = (EntryAp) ap;
                break;
            }
        }
        return entryAp;
    }

    private void registerEntityType(MainEntityType newMainType) {
        // Adds one QtyProp, named by the date string, to the cloned entry type for each date
        // dimension whose field is a QtyField; getFillDimensionList always supplies a QtyField, so
        // every schedule date gets one.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        List<FillDimensionModel> dimensionList = getFillDimensionList(getParamId(this.getView().getFormShowParameter()));
        if(dimensionList.size() > 0) {
            for (FillDimensionModel dimension : dimensionList) {
                if(dimension.getField() instanceof QtyField) {
                    QtyProp qtyProp = new QtyProp();
                    qtyProp.setName(dimension.getFormId());
                    entryType.addProperty(qtyProp);
                }
            }
        }
    }
    private DataSet getOrder() {
        // Queries unscheduled orders for the parent's order context, excluding NONSOURCE data
        // sources and adding any extension filters. Merge dimensions outside lockFields are
        // appended to the select list. An entry field k is selected as "entryentity.k k" so both
        // header and entry dimensions appear under their plain names.
        List<QFilter> filterList = new ArrayList<>(2);
        QFilter filter = new QFilter("ctxid", "=", Long.parseLong(getOrderCtxId()));
        QFilter qNonSource = new QFilter("datasource", "!=", ManualOriginStatusEnum.NONSOURCE.getValue());
        filterList.add(filter);
        filterList.add(qNonSource);
        List<QFilter> orderFilter = this.getOrderFilter(getView());
        filterList.addAll(orderFilter);
        List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
        List<String> entryFieldKeyList = ManualScheduleHelper.getEntryFieldKeyList("mps_unscheduledorders", KEY_ENTRYENTITY);
        List<String> keys = new ArrayList<>(16);
        for(String mergeKey : mergeDimension){
            if (Arrays.asList(lockFields).contains(mergeKey)) continue;
            String key = entryFieldKeyList.contains(mergeKey) ? KEY_ENTRYENTITY + "." + mergeKey + " " + mergeKey : mergeKey;
            keys.add(key);
        }
        String mergeField = String.join(",", keys);
        return QueryServiceHelper.queryDataSet("getOrderAlgo",
                "mps_unscheduledorders", unscheduledSelectFields + "," + mergeField,
                        filterList.toArray(new QFilter[0]), "");

    }
    
    protected List<QFilter> getOrderFilter(IFormView view){
        // Returns the extension's order filters. When no extension runs, the reference keeps its
        // empty default, and a null result from the extension also becomes an empty list.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(), ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<List<QFilter>> reference = new AtomicReference<>(Collections.emptyList());
        pluginProxy.callReplaceIfPresent(service -> {
            List<QFilter> qFilters = service.setOrderQfilter(view);
            reference.set(qFilters);
            return reference.get();
        });
        List<QFilter> result = reference.get();
        return result != null ? result : Collections.emptyList();
    }
    private Map<String, BigDecimal> orderSchduleMap(DataSet unscheduledorderDs) {
        // Sums temporary scheduled quantities by merge key and schedule date, leaving out entries
        // whose row status is delete. It left-joins the sums onto the grouped order rows by
        // mergekey and keys each result as mergeparts + "_" + formatted date, the same form
        // getDataEntity looks up. Order rows with no scheduled entry have a null date and are
        // skipped.
        DataSet mainUnscheduledOrderDs = unscheduledorderDs.copy();
        QFilter paramFilter = new QFilter("paramid", "=", getParamId(this.getView().getFormShowParameter()));
        QFilter statusFilter =
                new QFilter("entryentity.rowstatus", "!=", ManualDetailStatusEnum.DELETE.getValue());
        DataSet schedulplanDs = QueryServiceHelper.queryDataSet("getOrderAlgo",
                "mps_scheduleplan_manual", schedulplanSelectFields,
                new QFilter[] {paramFilter, statusFilter}, "");
        DataSet sumScheduleDs = schedulplanDs.groupBy(new String[] {"planmergekey", "scheduledate"})
                .sum("scheduleqty").finish();
        mainUnscheduledOrderDs =
                mainUnscheduledOrderDs.leftJoin(sumScheduleDs).on("mergekey", "planmergekey")
                        .select(mainUnscheduledOrderDs.getRowMeta().getFieldNames(), new String[] {"scheduledate", "scheduleqty"})
                        .finish();
        Map<String, BigDecimal> orderSchduleMap = new HashMap<>(16);
        List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
        for (Row row : mainUnscheduledOrderDs) {
            Date scheduledate = row.getDate("scheduledate");
            if(null == scheduledate) continue;
            String formattedDate = ManualScheduleHelper.formatDate(scheduledate);
            BigDecimal schduleqty = row.getBigDecimal("scheduleqty");
            StringBuilder planmergekey = new StringBuilder();
            for (String mergeKey : mergeDimension) {
                String merge = row.getString(mergeKey);
                if(StringUtils.isNotBlank(merge)) {
                    planmergekey.append(merge).append("_");
                }
            }
            // If two rows produce the same key, the later row's quantity replaces the earlier one.
            String key = planmergekey + "_" + formattedDate;
            orderSchduleMap.put(key, schduleqty);
        }
        return orderSchduleMap;
    }
    
    private Map<String, BigDecimal> getOrderQtyMapByMergekey(DataSet orderDs) {
        // Sums order quantity per mergekey, counting each order id once even though the query
        // returns one row per entry. For example, order 1 (qty 100, two entry rows) and order 2
        // (qty 50) with the same mergekey give 150.
        Map<String, BigDecimal> orderQtyMap = new HashMap<>(16);
        Set<Long> orderIds = new HashSet<>(16);
        for (Row row : orderDs) {
            Long id = row.getLong("orderid");
            String mergekey = row.getString("mergekey");
            BigDecimal orderQty = row.getBigDecimal("orderqty");
            if(orderIds.contains(id)) continue;
            orderIds.add(id);
            BigDecimal addQty = orderQtyMap.getOrDefault(mergekey, BigDecimal.ZERO);
            orderQtyMap.put(mergekey, orderQty.add(addQty));
        }
        return orderQtyMap;
    }
    
    private List<FillDimensionModel> getFillDimensionList(Long paramId) {
        // Returns one fill dimension per schedule date of the parameter, each with the date string
        // as form id and name and a new QtyField. It also records base data merge dimensions
        // outside lockFields in baseDataEntityKeyMap and adds every date string to
        // scheduleDateList, so other methods depend on it having been called. Both collections
        // only grow, so repeated calls add no duplicates.
        List<FillDimensionModel> fillDimensionList = new ArrayList<>(16);
        List<ManualDateModel> dateList = ManualScheduleHelper.getScheduleDateList(paramId, Boolean.FALSE);
        Map<String, IDataEntityProperty> mergeDimensionMap = ManualScheduleHelper.getMergeDimensionMap();
        for (Map.Entry<String, IDataEntityProperty> mergeDimension : mergeDimensionMap.entrySet()) {
            String mergeKey = mergeDimension.getKey();
            if(Arrays.asList(lockFields).contains(mergeKey))continue;
            IDataEntityProperty mergeProp = mergeDimension.getValue();
            if (mergeProp instanceof BasedataProp) {
                String baseEntityId = ((BasedataProp) mergeProp).getBaseEntityId();
                baseDataEntityKeyMap.put(mergeKey, baseEntityId);
            }
        }
        if(CollectionUtils.isNotEmpty(dateList)) {
            for (ManualDateModel manualDateModel : dateList) {
                scheduleDateList.add(manualDateModel.getDateStr());
                fillDimensionList.add(new FillDimensionModel(manualDateModel.getDateStr(), manualDateModel.getDateStr(), new QtyField()));
            }
        }
        return  fillDimensionList;
    }
}
