/*
 * Backs an editable grid of production-line schedule plans, entry "entryentity", whose rows mirror
 * records of entity mps_schedulplan_s. Toolbar operations are routed through afterDoOperation to
 * save, lock, unlock, search, import, refresh, preview, delete and filter-setting handlers. Rows
 * are loaded by querying the entity with the field list from modifyFileds plus the extension
 * fields and are bulk-filled by fillUpEntry. Saving copies grid values back onto loaded or newly
 * created records through sychData. The parent view's page cache is shared state: it supplies
 * "ctxid", "productCalcno" and "page4", and receives "page5". After lock or unlock, the view
 * cached as page4 is told to update its quantities.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;

/**
 * @Description 排产计划界面插件
 */
public class SchedulePlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Key of the grid entry; every row lookup, deletion, bulk fill and view refresh in this class
     * goes through it.
     */
    private static final String upEntryKey = "entryentity";
    /**
     * Entity of the persisted plans; queries, saves, lock, unlock, delete and import all target
     * this one entity.
     */
    private static final String entityID = "mps_schedulplan_s";
    /**
     * Maps an entity field (key) to a grid field (value); queries select the keys, fillUpEntry
     * writes each value to the mapped grid field, and sychData copies each grid field back to its
     * key. Every pair added here has identical names, so a name must exist both on the entity and
     * as a grid column.
     */
    private static final Map<String, String> modifyFileds = new HashMap<>(64);


    static {
        // Neither id nor billno is listed here, so sychData never overwrites the id and bill
        // number that getSaveList assigns; those two are mapped separately in fillUpEntry.
        modifyFileds.put("productorg", "productorg");
        modifyFileds.put("demandorg", "demandorg");
        modifyFileds.put("materiel", "materiel");
        modifyFileds.put("configure", "configure");
        modifyFileds.put("auxiliary", "auxiliary");
        modifyFileds.put("schedulebaseqty", "schedulebaseqty");
        modifyFileds.put("pushqty", "pushqty");
        modifyFileds.put("orderqty", "orderqty");
        modifyFileds.put("tracknumber", "tracknumber");
        modifyFileds.put("scheduleqty", "scheduleqty");
        modifyFileds.put("unit", "unit");
        modifyFileds.put("scheduleline", "scheduleline");
        modifyFileds.put("scheduledate", "scheduledate");
        modifyFileds.put("demanddate", "demanddate");
        modifyFileds.put("shitfclass", "shitfclass");
        modifyFileds.put("starttime", "starttime");
        modifyFileds.put("endtime", "endtime");
        modifyFileds.put("baseunit", "baseunit");
        modifyFileds.put("biztype", "biztype");
        modifyFileds.put("lock", "lock");
        modifyFileds.put("scheduleseq", "scheduleseq");
        modifyFileds.put("msg", "msg");
        modifyFileds.put("remark", "remark");
        modifyFileds.put("datasource", "datasource");
        modifyFileds.put("calcno", "calcno");
        modifyFileds.put("targetbillno", "targetbillno");
        modifyFileds.put("sourceorderbillno", "sourceorderbillno");
        modifyFileds.put("sourceorderseq", "sourceorderseq");

        // 上游单据信息
        modifyFileds.put("sourcebilltype", "sourcebilltype");
        modifyFileds.put("sourcebillno", "sourcebillno");
        modifyFileds.put("sourcebillid", "sourcebillid");
        modifyFileds.put("sourceseq", "sourceseq");
        modifyFileds.put("sourcebillentryid", "sourcebillentryid");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 排产产线过滤
        BasedataEdit bde = (BasedataEdit)this.getControl("scheduleline");
        if (bde != null) {
            bde.addBeforeF7SelectListener(this);
        }

        // 单位过滤
        UnitEdit unit = (UnitEdit)this.getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.getPageCache().put("page5", this.getView().getPageId());
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        String msg = SchedulePlanHelper.checkPremission(operateKey, "mps_productlineschedule", appId);
        if (msg.length() > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(msg);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {return;}
        //保存数据
        if ("tosave".equals(operateKey)) {
            toSaveData("save");
        }
        // 锁定
        else if ("lock".equals(operateKey)) {
            String msg = ResManager.loadKDString("请先选择需要进行锁定的数据行。", "SchedulePlanFormPlugin_2", "mmc-mps-formplugin", new Object[0]);
            String checkLockErr = ResManager.loadKDString("执行失败，排产计划明细第%s行数据的业务状态不为”未锁定“。", "SchedulePlanFormPlugin_14", "mmc-mps-formplugin", new Object[0]);
            // "A" is the unlocked business status; every selected row must have it before
            // toSaveData("lock") saves them and then locks them.
            String checkLockStatus = "A";

            if (this.checkLock(msg, checkLockErr, checkLockStatus)) {
                this.toSaveData("lock");
            }
            //解锁
        } else if ("unlock".equals(operateKey)) {
            String succmsg = ResManager.loadKDString("解锁成功。", "SchedulePlanFormPlugin_5", "mmc-mps-formplugin", new Object[0]);
            String msg = ResManager.loadKDString("请先选择需要进行解锁的数据行。", "SchedulePlanFormPlugin_3", "mmc-mps-formplugin", new Object[0]);
            String checkUnLockErr = ResManager.loadKDString("执行失败，排产计划明细第%s行数据的业务状态不为”已锁定“。", "SchedulePlanFormPlugin_15", "mmc-mps-formplugin", new Object[0]);
            // "B" is the locked status; unlocking only proceeds when every selected row has it,
            // and lockOpData then reverts those rows to "A".
            String checkUnLockStatus = "B";
            if (this.checkLock(msg, checkUnLockErr, checkUnLockStatus)) {
                this.lockOpData(succmsg);
            }
            //检索排产计划
        } else if ("searchplan".equals(operateKey)) {
            // The source is cast to Donothing because searchPlan reads the "searchIDS" variable
            // from its option, which closedCallBack sets after an import.
            Donothing op = (Donothing)args.getSource();
            this.searchPlan(op);
            //排产计划导入
        } else if ("importdata".equals(operateKey)) {
            this.openImportWindow();
            //关闭排产计划
        } else if ("closepage".equals(operateKey)) {
            // Runs the parent's close operation and then sends the pending action to the parent so
            // the close reaches the client.
            IFormView parentView=this.getView().getParentView();
            if(parentView!=null){
                parentView.invokeOperation("close");
                getView().sendFormAction(parentView);
            }
            // 删除明细
        } else if ("deleterow".equals(operateKey)) {
            this.deleteRow();
            //刷新明细
        } else if ("tofresh".equals(operateKey)) {
            // The operation's option is passed on so tofresh can see whether the call carries the
            // "fromParam" flag.
            this.tofresh(((FormOperate)args.getSource()).getOption());
            //预览排产
        } else if ("getallplan".equals(operateKey)) {
            // Type 1 reloads all plans in scope through doGetAllPlan; type 2 below only prunes
            // rows out of scope through doDisplayPlan.
            this.displayPlanCheck(1);
        }   else if ("displayplan".equals(operateKey)) {
            this.displayPlanCheck(2);
            // 字段设置
        } else if("filterset".equals(operateKey)){
            this.filterSet();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeSet = e.getChangeSet()[0];
        if (!"ismodify".equals(name)) {this.getModel().setValue("ismodify", true, changeSet.getRowIndex(), changeSet.getRowIndex());}

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        int rowIndex = e.getRowDataEntities()[0].getRowIndex();
        if ("entryentity".equals(name)) {
            DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(SchedulePlanHelper.getWordSpaceParamId(this.getView()));
            this.getModel().beginInit();
            this.getModel().setValue("productorg", dynamicObject == null ? null : dynamicObject.getLong("produceorg.id"), rowIndex);
            this.getModel().endInit();
            this.getView().updateView("productorg", rowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("scheduleline".equals(name)) {
            long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
            if (dynamicObject != null) {
                //找到物料
                Object materiel_id = this.getModel().getValue("materiel_id", evt.getRow());
                //获取组织下产线的id
                QFilter filter = new QFilter("status", "=", "C");
                filter.and(new QFilter("enable", "=", "1"));
                DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData("mpdm_workcentre", dynamicObject.getLong("produceorg.id"), filter, "id");
                // Ids of the active work centres of the produce org; they bound the rule query
                // below so only lines of this org can be returned.
                Set<Long> lineid = collection.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                //调用通过物料翻译生产线号
                filter = new QFilter("prolinenum.id", "in", lineid);
                filter.and(new QFilter("status", "=", "C"));
                filter.and(new QFilter("enable", "=", "1"));
                filter.and(new QFilter("m_entryentity.pronum.id", "=", materiel_id));
                filter.and(new QFilter("m_entryentity.protype", "=", "bd_material"));
                filter.and(new QFilter("m_entryentity.pronum.id", ">", 0L));
                DynamicObjectCollection mps_prolineruledef = QueryServiceHelper.query("mps_prolineruledef", "prolinenum.id",
                        filter.toArray());

                // A line is offered only if some matching rule names it; when no rule matches, the
                // "id in" filter receives an empty set.
                Set<Long> ids = mps_prolineruledef.stream().map(t -> t.getLong("prolinenum.id")).collect(Collectors.toSet());
                //set自定义过滤
                evt.getCustomQFilters().add(new QFilter("id", "in", ids));
            }

        } else if ("unit".equals(name)) {
            DynamicObject currRow = this.getModel().getEntryRowEntity(upEntryKey, evt.getRow());
            DynamicObject materiel = currRow.getDynamicObject("materiel");
            if (materiel == null) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入物料。", "SchedulePlanFormPlugin_16", "mmc-mps-formplugin", new Object[0]));
            } else {
                long bid = materiel.getLong("baseunit.id");
                List<Long> fixconunitlist =
                        BaseDataServiceHelper.getAssistMUListResult(materiel.getLong("id"), bid, "1", Boolean.FALSE);
                evt.getCustomQFilters().add(new QFilter("id", "in", fixconunitlist));
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        evt.getReturnData();
        //排产计划导入
        if ("import".equals(actionId)) {
            QFilter filter=new QFilter("exportid", "=", getView().getPageId());
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityID, new QFilter[] {filter}, null, -1);
            if(primaryKeys!=null&&primaryKeys.size()>0){
                ManualScheduleHelper.updateMergeKeyByFilter(new QFilter("id","in", primaryKeys), entityID);
                // 设置打开单据列表的参数
                OperateOption operateOption = OperateOption.create();
                StringJoiner sj=new StringJoiner(",");
                primaryKeys.forEach(t->sj.add(t.toString()));
                operateOption.setVariableValue("searchIDS",sj.toString());
                //检索排产计划
                this.getView().invokeOperation("searchplan", operateOption);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // 刷新明细
        if ("dofresh".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.doFresh();
            //预览排产计划
        } else if ("dogetallplan".equals(callBackId)) {
            this.judgeDisplayOpConfrim(result, 1);
        } else if ("displayplan".equals(callBackId)) {
            this.judgeDisplayOpConfrim(result, 2);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * Opens the current user's field filter bill (mps_planfilterset) as an 800 by 500 modal. The
     * first existing bill is opened by its primary key; with none, the bill opens without a key.
     * doGetAllPlan later reads the filter saved there.
     */
    private void filterSet() {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter filter=new QFilter("user","=",currentUserId);
        //查询属于字段过滤设置单
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("mps_planfilterset", new QFilter[] {filter}, null, 1);

        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("mps_planfilterset");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css=new StyleCss();
        css.setWidth("800");
        css.setHeight("500");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        if(primaryKeys!=null&&primaryKeys.size()>0){
            formShowParameter.setPkId(primaryKeys.get(0));
        }
        this.getView().showForm(formShowParameter);

    }

    /**
     * On Yes only the save runs and the preview is not started in this branch; otherwise the
     * preview matching the type runs and unsaved edits are discarded.
     */
    private void judgeDisplayOpConfrim(MessageBoxResult result, int type) {
        if (MessageBoxResult.Yes.equals(result)) {
            this.toSaveData("save");
        } else {
            if (type == 1) {
                this.doGetAllPlan();
            } else {
                this.doDisplayPlan();
            }
        }
    }

    /**
     * Prompts only when the helper reports unsaved rows by their ismodify flag; the callback id
     * encodes the type so confirmCallBack can pick the right preview afterwards. Without unsaved
     * rows the preview runs at once.
     */
    private void displayPlanCheck(int type) {
        if (SchedulePlanHelper.checkEntryUnSaveData(this.getModel(), upEntryKey, "ismodify")) {
            String msg = ResManager.loadKDString("显示/隐藏排产计划将会丢失这次修改内容，是否保存？", "SchedulePlanFormPlugin_10", "mmc-mps-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(1 == type ? "dogetallplan" : "displayplan", this));
        } else {
            if (1 == type) {
                this.doGetAllPlan();
            } else {
                this.doDisplayPlan();
            }
        }
    }

    /**
     * Keeps only grid rows whose dataid belongs to a plan of the current workspace parameter, or
     * to one of the parent's calculation numbers, and deletes every other row. New rows have no
     * saved dataid, so they are removed as well. When the query finds no plan at all, the whole
     * grid is cleared. Without a parent view nothing happens.
     */
    private void doDisplayPlan() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String productCalcno = parentView.getPageCache().get("productCalcno");

            // 结果参数
            QFilter filter = new QFilter("paramid","=",SchedulePlanHelper.getWordSpaceParamId(this.getView()));
            // 根据计算编号，过滤出MTO订单对应明细数据
            if (productCalcno != null && productCalcno.length() > 0) {
                // 去掉最后一个,号
                productCalcno = productCalcno.substring(0, productCalcno.length() - 1);
                // The cached list carries a trailing comma, so "C1,C2," becomes "C1,C2" and then
                // the values C1 and C2 for the "in" filter.
                String[] split = productCalcno.split(",");
                filter.or(new QFilter("calcno", "in", split));
            }
            DynamicObjectCollection planid = QueryServiceHelper.query(entityID, "id", new QFilter[] {filter},"scheduleline,starttime");
            if (null != planid && planid.size() > 0) {
                Set<Long> idset = planid.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());

                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
                // seq is 1-based, so seq - 1 gives the row index that deleteEntryRows expects.
                List<Integer> indexList = entryEntity.stream().filter(t -> !idset.contains(t.getLong("dataid"))).map(t -> t.getInt("seq") - 1).collect(Collectors.toList());

                if (indexList.size() > 0) {
                    int[] arr = new int[indexList.size()];
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = indexList.get(i);
                    }

                    this.getModel().deleteEntryRows(upEntryKey, arr);
                }
            } else {
                this.getModel().deleteEntryData(upEntryKey);
            }

        }
    }

    /**
     * Replaces the grid with every plan that either belongs to the compute parameter's produce org
     * and passes the user's saved field filter, or belongs to the current workspace parameter or
     * one of the parent's calculation numbers. Because the second group is joined with "or", plans
     * of the current parameter appear regardless of org or user filter. Existing rows, including
     * unsaved edits, are dropped before the fill, which is why displayPlanCheck asks first.
     */
    private void doGetAllPlan() {
        // 得到需要检索字段集合
        StringJoiner searchFileds = new StringJoiner(",");
        // The select list is the keys of modifyFileds and the extension fields plus id and billno,
        // the same keys fillUpEntry reads back from each result row.
        modifyFileds.keySet().forEach(searchFileds::add);
        Map<String, String> extFields = SchedulePlanHelper.getExtFieldsForSchedulePlan();
        extFields.keySet().forEach(searchFileds::add);
        searchFileds.add("id").add("billno");
        //获取动态参数
        long wordSpaceParamId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject param = SchedulePlanHelper.queryComputeParam(wordSpaceParamId);
        //获取表头生产组织
        QFilter filter = new QFilter("productorg", "=", param == null ? null : param.get("produceorg.id"));

        //查找当前人员的字段集合
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter f=new QFilter("user","=",currentUserId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mps_planfilterset", "filtersave_tag", new QFilter[]{f});
        if (dynamicObject != null) {
            String filtersave_tag = dynamicObject.getString("filtersave_tag");
            // The saved filter is stored as JSON. It is rebuilt against the plan entity's metadata
            // into a QFilter, and a null result adds no condition.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filtersave_tag, FilterCondition.class);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityID);
            FilterBuilder filterBuilder=new FilterBuilder(dataEntityType,filterCondition);
            filterBuilder.buildFilter();
            QFilter qFilter = filterBuilder.getQFilter();
            if (qFilter != null) {
                filter.and(qFilter);
            }
        }
        //动态参数
        QFilter f1 = new QFilter("paramid", "=", wordSpaceParamId);
        // 上级页面有计算编号
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String productCalcno = parentView.getPageCache().get("productCalcno");
            // 根据计算编号，过滤出MTO订单对应明细数据
            if (productCalcno != null && productCalcno.length() > 0) {
                // 去掉最后一个,号
                productCalcno = productCalcno.substring(0, productCalcno.length() - 1);
                String[] split = productCalcno.split(",");
                f1.or(new QFilter("calcno", "in", split));
            }
        }
        // f1 holds the parameter and calculation-number conditions, so the final filter reads (org
        // and user filter) or (paramid or calcno).
        filter = filter.or(f1);
        //过滤动态参数、计算编号、表头生产组织(产线检索到的信息)、
        DynamicObjectCollection query = QueryServiceHelper.query(entityID, searchFileds.toString(), new QFilter[] {filter},"scheduleline,starttime");
        this.getModel().deleteEntryData(upEntryKey);
        fillUpEntry(query);

    }

    /**
     * Calls with "fromParam" set to "1" refresh at once; other calls prompt when rows carry
     * unsaved edits and refresh only after the user confirms.
     */
    private void tofresh(OperateOption option) {
        // 非参考调用，且存在修改明细
        if (!"1".equals(option.getVariableValue("fromParam", "")) && SchedulePlanHelper.checkEntryUnSaveData(this.getModel(), upEntryKey, "ismodify")) {
            String msg = ResManager.loadKDString("存在修改没有保存，刷新会丢失这次修改内容，是否继续？", "SchedulePlanFormPlugin_9", "mmc-mps-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("dofresh", this));
        } else {
            this.doFresh();
        }
    }

    /**
     * Reloads every plan still referenced by a grid row plus all plans of the current workspace
     * parameter, then rebuilds the grid. Rows never saved and rows whose plan no longer exists
     * disappear, and values edited in the grid are replaced by the stored ones.
     */
    private void doFresh() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
        //获取只要单据上的排产计划
        List<Long> dataid = entryEntity.stream().map(t -> t.getLong("dataid")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", dataid);
        //获取动态参数
        QFilter paramid = new QFilter("paramid", "=", SchedulePlanHelper.getWordSpaceParamId(this.getView()));
        // 得到需要检索字段集合
        StringJoiner searchFileds = new StringJoiner(",");
        modifyFileds.keySet().forEach(searchFileds::add);
        Map<String, String> extFields = SchedulePlanHelper.getExtFieldsForSchedulePlan();
        extFields.keySet().forEach(searchFileds::add);
        searchFileds.add("id").add("billno");
        //过滤明细中的排产计划或动态参数下的排产计划
        DynamicObjectCollection query = QueryServiceHelper.query(entityID, searchFileds.toString(),
                new QFilter[] {filter.or(paramid)},"scheduleline,starttime");

        this.getModel().deleteEntryData(upEntryKey);
        fillUpEntry(query);
    }


    /**
     * Adds the plans named in the comma-separated "searchIDS" variable to the grid. Existing rows
     * for those ids are removed first so they are not duplicated, and rows whose dataid is missing
     * from the primary keys returned for the grid are removed too. Example: grid rows for plans 5
     * and 7, search "7,9", plan 5 gone from the database; the rows for 5 and 7 are removed, then 7
     * and 9 are appended. Without ids nothing happens.
     */
    private void searchPlan(Donothing op) {
        OperateOption option = op.getOption();
        String searchIDS = option.getVariableValue("searchIDS");
        if(searchIDS!=null&&searchIDS.length()>0){
            String[] str = searchIDS.split(",");
            //表体id
            Set<Long> idArr = new HashSet<>(8);
            for (String s : str) {
                // Each id must be a plain number; a non-numeric token makes Long.parseLong throw.
                idArr.add(Long.parseLong(s));
            }
            QFilter filter = new QFilter("id", "in", idArr);
            // 得到需要检索字段集合
            StringJoiner searchFileds = new StringJoiner(",");
            modifyFileds.keySet().forEach(searchFileds::add);
            Map<String, String> extFields = SchedulePlanHelper.getExtFieldsForSchedulePlan();
            extFields.keySet().forEach(searchFileds::add);
            searchFileds.add("id").add("billno");

            DynamicObjectCollection query = QueryServiceHelper.query(entityID, searchFileds.toString(), new QFilter[] {filter},"scheduleline,starttime");

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
            List<Integer> index = entryEntity.stream().filter(t -> idArr.contains(t.getLong("dataid"))).map(t -> t.getInt("seq") - 1).collect(Collectors.toList());
            List<Long> dataid = entryEntity.stream().map(t -> t.getLong("dataid")).collect(Collectors.toList());
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityID, new QFilter[] {new QFilter("id", "in", dataid)}, null, -1);
            //删除明细中已经被删除的排产计划，即找差集
            dataid.removeAll(primaryKeys);
            if (index.size() > 0 || dataid.size() > 0) {
                Set<Long> idset = new HashSet<>(dataid);
                List<Integer> collect = entryEntity.stream().filter(t -> idset.contains(t.getLong("dataid")))
                        .map(t -> t.getInt("seq") - 1).collect(Collectors.toList());
                //idArr与idset中都包含，去除其中重复的行号
                Set<Integer> set = new HashSet<>(8);
                set.addAll(index);
                set.addAll(collect);
                int[] ints = new int[set.size()];
                int i = 0;
                for (Integer x : set) {
                    ints[i++] = x;
                }
                this.getModel().deleteEntryRows(upEntryKey, ints);
            }
            fillUpEntry(query);
        }
    }

    /**
     * Turns query results into grid rows in one batch. The merged map yields parallel arrays,
     * query field names in keys and grid field names in valKey, so position i of each value row
     * matches column i of the setter. Extension fields are added after modifyFileds, so they win
     * on a shared key, and id is redirected to the grid's dataid. Rows are created in init mode,
     * the grid is redrawn and set back to its first page. An empty result leaves the grid
     * untouched.
     */
    private void fillUpEntry(DynamicObjectCollection query) {
        if (query.size() > 0) {
            //m:查询字段对应分录字段
            Map<String, String> m = new HashMap<>(64);
            m.putAll(modifyFileds);
            Map<String, String> extFields = SchedulePlanHelper.getExtFieldsForSchedulePlan();
            m.putAll(extFields);
            m.put("id", "dataid");
            m.put("billno", "billno");
            String[] keys = m.keySet().toArray(new String[0]);
            String[] valKey = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                valKey[i] = m.get(keys[i]);
            }
            TableValueSetter tvs = new TableValueSetter(valKey);
            for (DynamicObject obj : query) {
                Object[] arr = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {arr[i] = obj.get(keys[i]);}

                tvs.addRow(arr);
            }

            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow(upEntryKey, tvs);
            model.endInit();
            this.getView().updateView(upEntryKey);
            //重置在第一页
            EntryGrid eg = (EntryGrid)this.getControl(upEntryKey);
            if (eg != null) {
                eg.setPageIndex(0);
            }
        }

    }

    /**
     * Handles unlock. Every selected row not already in status "A" has its dataid collected and is
     * shown as unlocked with status "A" before the server call. The stored plans are then loaded,
     * the orders behind plans that the helper treats as order-originated are collected through
     * PlanWriteBackOrderContext, and "unlockplan" is executed. A failed result throws with the
     * helper's error detail; on success the unscheduled view is told which orders changed and a
     * success tip is shown.
     */
    private void lockOpData(String succmsg) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(upEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        List<Object> ids = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
        this.getModel().beginInit();
        for (int index : selectRows) {
            DynamicObject row = entryEntity.get(index);
            row.getBoolean("lock");
            long dataid = row.getLong("dataid");
           
            if (!"A".equals(row.getString("biztype"))) {
            	ids.add(dataid);
                this.getModel().setValue("lock", false, index);
                this.getModel().setValue("biztype", "A", index);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(upEntryKey);

        if (ids.size() > 0) {
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            String ctxid = pageCache.get("ctxid");
            // A missing context id falls back to "0" so the Long.parseLong below never receives a
            // blank value.
            if (StringUtils.isBlank(ctxid)) {ctxid = "0";}

            long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            QFilter filter = new QFilter("id", "in", ids);
            OperateOption scheduleOp = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramId), ctxid, String.valueOf(Boolean.TRUE));
            //批量调用解锁排产计划的方法
            String columns = "lock,biztype,billno,locker,datasource,locktime,sourceorderid,sourceorderentryid,scheduleqty,mergekey,scheduleline";
            DynamicObject[] schedulplans =
                    BusinessDataServiceHelper.load(entityID, columns, new QFilter[] {filter});
            //我们创建的源头订单所在计划引擎上下文
            PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(paramId, Long.parseLong(ctxid));
            //只过滤出单据自创建的起源于订单的排产计划
            DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulplans);
            context.setPlanInfo(filteredPlans);
            // The order map is filled from the loaded plans before the unlock runs and is used
            // afterwards to name the orders whose unscheduled quantities must be updated.
            context.setOrderInfo();
            Map<Long, DynamicObject> orderMap = context.getOrderMap();

            OperationResult unlockResult = OperationServiceHelper.executeOperate("unlockplan", entityID, schedulplans, scheduleOp);
            if (!unlockResult.isSuccess()) {
                throw new KDBizException(SchedulePlanHelper.getErrDetail(unlockResult));
            }
            handlerUnScheduleOrderView(new ArrayList<>(orderMap.values()));
            this.getView().showSuccessNotification(succmsg);
        }

    }

    /**
     * Returns true only when the selection is non-empty and every selected row has checkStatus.
     * Otherwise it shows the failing rows as 1-based numbers, for example indices 0 and 3 as
     * "[1,4]" in checkErr, or shows errmsg when nothing is selected, and returns false.
     */
    private boolean checkLock(String errmsg, String checkErr, String checkStatus) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(upEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
            StringJoiner sj = new StringJoiner(",");
            for (int index : selectRows) {
                DynamicObject row = entryEntity.get(index);
                if (!checkStatus.equals(row.getString("biztype"))) {
                    sj.add(index + 1 + "");
                }
            }
            if (sj.length() > 0) {
                this.getView().showErrorNotification(String.format(checkErr, "[" + sj + "]"));
                return false;
            } else {return true;}
        } else {
            this.getView().showTipNotification(errmsg);
            return false;
        }
    }

    /**
     * Collects rows to persist: "save" takes every modified or never-saved row, any other tag
     * takes the selected rows in status "A". New rows go to savaData and existing ones to
     * updataData keyed by dataid. After doSave, "save" updates the row flags and shows the
     * outcome, while the lock tag hands the save result and any error text to doLock. When nothing
     * needs saving, a save still reports success and the lock path does nothing.
     */
    private void toSaveData(String tag) {
        //需要更新的数据
        Map<Long, DynamicObject> updataData = new HashMap<>(16);
        //保存数据
        List<DynamicObject> savaData = new ArrayList<>(10);
        //保存数据
        if ("save".equals(tag)) {
            this.getSaveData(savaData, updataData);
        } else {
            //执行锁定操作时，修改部分也要保存
            this.getLockData(savaData, updataData);
        }
        //key是行序号，val是主键id拼接的计划单据编号
        Map<Integer, String> saveidToSeq = new HashMap<>(8);
        if (savaData.size() != 0 || updataData.size() != 0) {
            //执行保存操作，返回保存结果
            OperationResult save = this.doSave(savaData, updataData, saveidToSeq);

            String errMsg = "";
            List<Object> successPkIds = save.getSuccessPkIds();
            if (save.isSuccess()) {
                //保存操作，保存成功
                if ("save".equals(tag)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SchedulePlanFormPlugin_0", "mmc-mps-formplugin", new Object[0]));
                    //执行锁定操作
                } else {
                    //修改部分执行保存操作，返回成功id集合为空,则手工添加中被选中且已保存到数据库中的id集合
                    if (successPkIds.size() == 0) { this.addRowid(successPkIds); }
                }
            } else {
                //保存失败返回错误信息
                String msg = ResManager.loadKDString("以下内容保存失败：\r\n", "SchedulePlanFormPlugin_1", "mmc-mps-formplugin", new Object[0]);
                // All error and validation messages are joined line by line; under lock this text
                // appears as the detail of the partial-success dialog in doLock.
                List<IOperateInfo> allErrorOrValidateInfo = save.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                allErrorOrValidateInfo.forEach(t -> sb.append(t.getMessage()).append("\r\n"));
                errMsg = msg + sb;
                //保存操作显示错误信息
                if ("save".equals(tag)) {this.getView().showErrorNotification(errMsg);}
            }

            if ("save".equals(tag)) {
                //根据保存结果设置修改标志
                this.resetPageTag(saveidToSeq, successPkIds);
                //执行锁定操作
            } else {this.doLock(saveidToSeq, successPkIds, errMsg);}
        }else if ("save".equals(tag)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SchedulePlanFormPlugin_0", "mmc-mps-formplugin", new Object[0]));
        }
    }

    /**
     * Appends the dataid of every selected row without the ismodify flag to the success list used
     * by doLock.
     */
    private void addRowid(List<Object> successPkIds) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(upEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        //找到行号
        DynamicObjectCollection collection = this.getModel().getEntryEntity(upEntryKey);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = collection.get(selectRow);
            if (!dynamicObject.getBoolean("ismodify")) {successPkIds.add(dynamicObject.get("dataid"));}

        }

    }

    /**
     * First writes back ids and clears flags for the selected rows that saved. It then loads the
     * successfully saved plans, gathers the orders behind plans the helper treats as
     * order-originated, and runs "lockplan", throwing on failure. Only then are rows in status "A"
     * whose dataid succeeded shown as locked with status "B". It reports full success or a count
     * of successes and failures, and finally updates the unscheduled view with the collected
     * orders, even when that map is empty.
     */
    private void doLock(Map<Integer, String> saveidToSeq, List<Object> successPkIds, String errMsg) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(upEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        //根据保存结果重新设置主键id，
        DynamicObjectCollection collection = this.getModel().getEntryEntity(upEntryKey);
        this.getModel().beginInit();
        for (int selectRow : selectRows) {
            DynamicObject row = collection.get(selectRow);
            int seq = row.getInt("seq");
            String s = saveidToSeq.get(seq);
            long dataid = row.getLong("dataid");
            // For new rows this replaces the temporary dataid with the generated one, so the later
            // match against successPkIds finds them.
            this.hanlderAfterSaveRollBackFlag(seq, s, dataid, successPkIds);
        }
        this.getModel().endInit();
        this.getView().updateView(upEntryKey);
        StringBuilder sb = new StringBuilder();
        sb.append(errMsg);
        //手工创建单中可能来源于订单或者预测的成功添加排产计划的id与所属单据的映射
        Map<Long, DynamicObject> orderMap = new HashMap<>(1);
        if (successPkIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", successPkIds);
        	String columns = "billno,lock,biztype,locker,locktime,sourceorderentryid,sourceorderid,scheduleqty,datasource,seq,scheduleqty,mergekey,scheduleline";
        	
        	DynamicObject[] schedulplans =
                    BusinessDataServiceHelper.load(entityID, columns, new QFilter[]{filter});
            //根据计划起源来源于计划订单，则获取计划开始时间及计划结束时间，锁定时间等，占用数量，嵌套订单id等
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            String ctxid = pageCache.get("ctxid");
            if (StringUtils.isBlank(ctxid)) {ctxid = "0";}
            long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            //上下文所得单据
            PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(paramId, Long.parseLong(ctxid));
            //只过滤单据自创建的起源于订单的排产计划
            DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulplans);
            context.setPlanInfo(filteredPlans);
            context.setOrderInfo();
            orderMap = context.getOrderMap();
            OperateOption scheduleOp = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramId), ctxid, String.valueOf(Boolean.TRUE));
            OperationResult lockplanResult = OperationServiceHelper.executeOperate("lockplan", entityID, schedulplans,
                    scheduleOp);
            //锁定失败抛出错误信息
            if (!lockplanResult.isSuccess()) {throw new KDBizException(SchedulePlanHelper.getErrDetail(lockplanResult));}
        }
        this.getModel().beginInit();
        for (int selectRow : selectRows) {
            DynamicObject row = collection.get(selectRow);
            if ("A".equals(row.getString("biztype")) && successPkIds.contains(row.getLong("dataid"))) {
                this.getModel().setValue("lock", true, selectRow);
                this.getModel().setValue("biztype", "B", selectRow);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(upEntryKey);

        // 显示成功或者失败信息信息
        int errorRow = selectRows.length - successPkIds.size();
        if (errorRow == 0) {
            String msg = ResManager.loadKDString("锁定成功。", "SchedulePlanFormPlugin_13", "mmc-mps-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);
        } else {
            String succmsg = ResManager.loadKDString(
                    "锁定成功%1$s条，失败%2$s条。", "SchedulePlanFormPlugin_4",
                    "mmc-mps-formplugin", new Object[0]);
            this.getView().showConfirm(String.format(succmsg, successPkIds.size() + "", errorRow + ""), sb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
        this.handlerUnScheduleOrderView(new ArrayList<>(orderMap.values()));
    }

    /**
     * If the parent cached a page id under "page4", that view gets an "updatanumber" operation
     * whose "scheduleids" variable lists the order ids comma-joined, for example "11,12". The
     * action is then sent to that view so it runs on the client. An empty list still triggers the
     * operation with an empty string.
     */
    private void handlerUnScheduleOrderView(List<DynamicObject> successUnSheduleOrder) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String page4 = parentView.getPageCache().get("page4");
            if (page4 != null && page4.length() > 0) {
                IFormView unScheduleview = this.getView().getView(page4);
                StringJoiner sj = new StringJoiner(",");
                successUnSheduleOrder.forEach(t -> {sj.add(String.valueOf(t.getLong("id")));});

                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("scheduleids", sj.toString());
                //执行更新未排产数量的方法
                unScheduleview.invokeOperation("updatanumber", operateOption);
                this.getView().sendFormAction(unScheduleview);
            }

        }

    }

    /**
     * Takes only selected rows in status "A", whether or not they were edited, so the lock path
     * stores their latest grid values before locking; rows with a positive dataid are updates, the
     * rest are new.
     */
    private void getLockData(List<DynamicObject> savaData, Map<Long, DynamicObject> updataData) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(upEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection collection = this.getModel().getEntryEntity(upEntryKey);
        for (int selectRow : selectRows) {
            DynamicObject row = collection.get(selectRow);
            if ("A".equals(row.getString("biztype"))) {
                if (row.getLong("dataid") > 0) {
                    updataData.put(row.getLong("dataid"), row);
                } else {
                    savaData.add(row);
                }
            }
        }
    }

    /**
     * A row is persisted when it is flagged as modified or has never been saved (dataid not
     * positive); those with a positive dataid become updates keyed by that id, the others are
     * created.
     */
    private void getSaveData(List<DynamicObject> savaData, Map<Long, DynamicObject> updataData) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(upEntryKey);
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject row = collection.get(i);
            if (row.getBoolean("ismodify") || row.getLong("dataid") <= 0) {
                if (row.getLong("dataid") > 0) {
                    updataData.put(row.getLong("dataid"), row);
                } else {
                    savaData.add(row);
                }
            }
        }
    }

    /**
     * Builds one batch, updates first and then new records, and runs the entity's "save" operation
     * with the schedule options for the current parameter and context id, with "ishasright" set to
     * "true". saveidToSeq is filled on the way so callers can map grid rows to the generated ids.
     */
    private OperationResult doSave(List<DynamicObject> savaData, Map<Long, DynamicObject> updataData,
            Map<Integer, String> saveidToSeq) {
        List<DynamicObject> list = new ArrayList<>(10);
        list.addAll(this.getUpdataList(updataData));
        list.addAll(this.getSaveList(savaData, saveidToSeq));
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String ctxid = pageCache.get("ctxid");
        if (StringUtils.isBlank(ctxid)) {ctxid = "0";}
        //使用保存操作
        OperateOption operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramid), ctxid, String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("ishasright", "true");
        return OperationServiceHelper.executeOperate("save", entityID,
                list.toArray(new DynamicObject[0]), operateOption);
    }

    /**
     * Reconciles every grid row with the save result in init mode, so clearing flags and writing
     * back ids do not mark rows as modified again.
     */
    private void resetPageTag(Map<Integer, String> saveidToSeq, List<Object> successPkIds) {
        //根据保存结果重新设置主键id，
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
        this.getModel().beginInit();

        for (DynamicObject row : entryEntity) {
            int seq = row.getInt("seq");
            String s = saveidToSeq.get(seq);
            long dataid = row.getLong("dataid");
            this.hanlderAfterSaveRollBackFlag(seq, s, dataid, successPkIds);
        }

        this.getModel().endInit();
        this.getView().updateView(upEntryKey);
    }

    /**
     * s is the "id_billno" text recorded for a new row, for example "123_B1", which gives id 123
     * and bill number "B1". When the effective id is among the successful ids, the row's ismodify
     * flag is cleared, and new rows also receive their id and bill number. Rows that failed keep
     * the flag and are saved again next time. The row index is seq - 1.
     */
    private void hanlderAfterSaveRollBackFlag(int seq, String s, long dataid, List<Object> successPkIds) {
        String[] str = new String[2];
        if (s != null && s.length() > 0) {
            //使用拼接的计划单据编号
            str = s.split("_", 2);
            //获取新数据主键id
            dataid = Long.parseLong(str[0]);
        }
        //如果依旧包含，回写主键id，
        if (successPkIds.contains(dataid)) {
            this.getModel().setValue("ismodify", false, seq - 1);
            if (s != null && s.length() > 0) {
                this.getModel().setValue("dataid", dataid, seq - 1);
                this.getModel().setValue("billno", str[1], seq - 1);
            }
        }
    }

    /**
     * Creates one new record per unsaved row. Ids are generated in one batch, each bill number is
     * read from the coding rule with the user's main org, and creator, modifier, times and
     * workspace parameter are set before grid values are copied. The row's seq is recorded against
     * "id_billno" so hanlderAfterSaveRollBackFlag can write both back after the save.
     */
    private List<DynamicObject> getSaveList(List<DynamicObject> savaData, Map<Integer, String> saveidToSeq) {
        if (savaData.size() == 0) {return new ArrayList<>(10);} else {
            int i = 0;
            //生产新的主键id
            long[] ids = DB.genGlobalLongIds(savaData.size());
            long currentUserId = UserServiceHelper.getCurrentUserId();
            long userMainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
            Date date = new Date();
            List<DynamicObject> list = new ArrayList<>(10);
            long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            for (DynamicObject obj : savaData) {
                DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(entityID);
                long id = ids[i++];
                newObj.set("id", id);
                //生产新的单据编号
                String codeRuleNumber = CodeRuleServiceHelper.readNumber(entityID, newObj, String.valueOf(userMainOrgId));
                newObj.set("billno", codeRuleNumber);
                //整行序号为key
                saveidToSeq.put(obj.getInt("seq"), id + "_" + codeRuleNumber);
                newObj.set("creator", currentUserId);
                newObj.set("modifier", currentUserId);
                newObj.set("createtime", date);
                newObj.set("modifytime", date);
                newObj.set("paramid", paramid);
                this.sychData(newObj, obj);
                list.add(newObj);
            }
            return list;
        }

    }

    /**
     * Loads the stored records for the changed ids and overlays the grid values on each. An id
     * with no stored record is not returned by the load, so its row is simply absent from the save
     * batch.
     */
    private List<DynamicObject> getUpdataList(Map<Long, DynamicObject> updataData) {
        if (updataData.size() == 0) {return new ArrayList<>(10);} else {
            List<DynamicObject> list = new ArrayList<>(updataData.size());
            DynamicObject[] data = BusinessDataServiceHelper.load(updataData.keySet().toArray(new Object[0]),
                    MetadataServiceHelper.getDataEntityType(entityID));
            for (DynamicObject obj : data) {
                list.add(obj);
                this.sychData(obj, updataData.get(obj.getLong("id")));
            }
            return list;
        }
    }

    /**
     * For every mapping the entity field named by the key receives the grid value named by the
     * value, first for modifyFileds and then for the extension fields, so an extension mapping on
     * the same key is written last.
     */
    private void sychData(DynamicObject updateObj, DynamicObject dataObj) {
        for (Map.Entry<String, String> filedKey : modifyFileds.entrySet()) {
            updateObj.set(filedKey.getKey(), dataObj.get(filedKey.getValue()));
        }
        Map<String, String> extFields = SchedulePlanHelper.getExtFieldsForSchedulePlan();
        for (Map.Entry<String, String> filedKey : extFields.entrySet()) {
            updateObj.set(filedKey.getKey(), dataObj.get(filedKey.getValue()));
        }
    }

    /**
     * Opens the platform import page as a modal for the plan entity, with this module's import
     * plugin and title handler and this page id passed as "ListName". The "import" close callback
     * then makes closedCallBack load the imported plans.
     */
    private void openImportWindow() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_importstart");
        formShowParameter.setCustomParam("BillFormId", entityID);
        formShowParameter.setCustomParam("ImportPlugin", "kd.mmc.mps.formplugin.prolineschedule.SchedulePlanImportPlugin");
        formShowParameter.setCustomParam("ListName", this.getView().getPageId());
        formShowParameter.addCustPlugin("kd.mmc.mps.formplugin.prolineschedule.ReloadImportPluginHandlerTitle");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 注册回调服务
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "import"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * New rows (dataid 0) are only removed from the grid. Saved rows are deleted in the database
     * only when their stored status is "A", and only the successfully deleted ones leave the grid.
     * Example: 4 selected, 1 new, 3 saved of which 1 locked; 3 rows are removed and 1 is reported
     * by its bill number.
     */
    private void deleteRow() {
        EntryGrid eg = (EntryGrid)this.getControl(upEntryKey);
        int[] selectRows = eg.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据行。", "SchedulePlanFormPlugin_6", "mmc-mps-formplugin", new Object[0]));
        } else {
            //获得明细表的数据
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
            List<Integer> deleteIndex = new ArrayList<>(selectRows.length);
            Map<Long, Integer> relation = new HashMap<>(16);
            //选择的行号
            for (int selectRow : selectRows) {
                DynamicObject row = entryEntity.get(selectRow);
                long dataid = row.getLong("dataid");
                //新增的数据没有dataid
                if (dataid == 0) {deleteIndex.add(selectRow);} else {
                    //选择的行中以存在，并且不是新增的数据
                    relation.put(dataid, selectRow);
                }
            }
            //查询这些id中状态为未锁定的记录
            QFilter filter = new QFilter("id", "in", relation.keySet());
            filter.and(new QFilter("biztype", "=", "A"));
            // Only unlocked plans are sent to the delete operation, so locked ones never reach it
            // and count as failures below.
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityID, new QFilter[] {filter}, null, -1);
            long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            String ctxid = pageCache.get("ctxid");

            if (StringUtils.isBlank(ctxid)) {ctxid = "0";}

            OperateOption operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramid), ctxid,
                    String.valueOf(Boolean.TRUE));
            //批量删除排产计划
            OperationResult delete = OperationServiceHelper.executeOperate("delete", entityID,
                    primaryKeys.toArray(new Object[0]), operateOption);
            List<Object> successPkIds = delete.getSuccessPkIds();
            //获取需要删除的行
            for (Object successPkId : successPkIds) {deleteIndex.add(relation.get(successPkId));}

            int errorRows = selectRows.length - deleteIndex.size();
            if (errorRows == 0) {
                //删除选中的获取行
                this.doDeleteRows(deleteIndex);
                String msg = ResManager.loadKDString("删除成功。", "SchedulePlanFormPlugin_11", "mmc-mps-formplugin", new Object[0]);
                this.getView().showSuccessNotification(msg);
            } else {
                StringJoiner sj = new StringJoiner("；");
                for (int sr : selectRows) {
                    if (!deleteIndex.contains(sr)) {
                        DynamicObject row = entryEntity.get(sr);
                        //不能删除已锁定数据
                        sj.add(String.format(ResManager.loadKDString("单据编码：%s，不能删除已锁定数据。", "SchedulePlanFormPlugin_12", "mmc-mps-formplugin", new Object[0]), row.getString("billno")));
                    }
                }
                this.doDeleteRows(deleteIndex);
                String msg = String.format(ResManager.loadKDString("本次删除成功%1$s行数据，失败%2$s行。", "SchedulePlanFormPlugin_7", "mmc-mps-formplugin", new Object[0]), deleteIndex.size() + "", errorRows + "");
                this.getView().showConfirm(msg, sj.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
            }

        }
    }

    /**
     * Converts the row indices to the array deleteEntryRows takes; an empty list deletes nothing.
     */
    private void doDeleteRows(List<Integer> deleteIndex) {
        if (deleteIndex.size() > 0) {
            int[] index = new int[deleteIndex.size()];
            for (int i = 0; i < index.length; i++) {index[i] = deleteIndex.get(i);}

            this.getModel().deleteEntryRows(upEntryKey, index);
        }

    }

}
