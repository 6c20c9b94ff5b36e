/*
 * Shows production line rules in an editable grid, with beat, output, period and other timing
 * fields, and lets the user save changes as per-workspace copies. A search in the filter
 * container, or a refresh, queries audited and enabled rules from mps_prolineruledef. For each
 * rule that already has a copy in mps_prolineruleset under the current workspace parameter, the
 * copy's rows are shown in place of the rule's own. Editing a tracked field sets the row's ismodif
 * flag. On save, rules shown from the source entity are cloned into new copies, existing copies
 * are updated in place, and the grid rows are rebound to the copy ids. The search filters are
 * cached as serialized strings in the page cache, and the copy lookup and the refresh reuse them.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.CloneToNewDTUtils;
import kd.mmc.mps.business.helper.prolineschedule.ProdScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;

/**
 * 产线排程规则节拍调整
 */
public class ProductLineScheduleRuleFormPlugin extends AbstractFormPlugin
        implements AfterSearchClickListener, BeforeF7SelectListener {
    /**
     * The filter container is bound to this form id, so its filter fields come from that form and
     * not from this one.
     */
    private static final String filterEntity = "mps_plinerulelistfilter";
    private static final String entryKey = "entryentity";
    /**
     * The same field list is queried from both the rule entity and its copy entity, with baseid
     * added for copies, so fillRowData can fill a grid row from either. Because entry fields are
     * included, each result row is one rule entry row.
     */
    private static final String searchFileds =
            "prolinenum.id,capacitytype,m_entryentity.protype,m_entryentity.pronum.id,m_entryentity.proname,"
                    + "m_entryentity.beat,m_entryentity.beattime,m_entryentity.timeunit,m_entryentity.properiod,"
                    + "m_entryentity.periodunit,m_entryentity.dayoutput,m_entryentity.baseunit,"
                    + "m_entryentity.propreparhours,m_entryentity.workhourunit,m_entryentity.prolineprio,"
                    + "m_entryentity.id,id";
    /**
     * Maps each query field path to the grid field it fills. LinkedHashMap keeps insertion order,
     * so fillRowData always writes the fields in the order listed. The query field baseunit goes
     * to grid field prounit, and the header id and entry id go to dataid and entryid.
     */
    private static final Map<String, String> filedsMap = new LinkedHashMap<>(16);
    /**
     * Keys are the copy entry fields written back on save and values are the matching grid fields.
     * The values also decide which grid edits set ismodif. baseunit mapping to prounit is the only
     * entry whose key and value differ.
     */
    private static final Map<String, String> modifFiled = new HashMap<>(16);

    static {
        filedsMap.put("prolinenum.id", "prolinenum");
        filedsMap.put("capacitytype", "capacitytype");
        filedsMap.put("m_entryentity.protype", "protype");
        filedsMap.put("m_entryentity.pronum.id", "pronum");
        filedsMap.put("m_entryentity.proname", "proname");
        filedsMap.put("m_entryentity.beat", "beat");
        filedsMap.put("m_entryentity.beattime", "beattime");
        filedsMap.put("m_entryentity.timeunit", "timeunit");
        filedsMap.put("m_entryentity.properiod", "properiod");
        filedsMap.put("m_entryentity.periodunit", "periodunit");
        filedsMap.put("m_entryentity.dayoutput", "dayoutput");
        filedsMap.put("m_entryentity.baseunit", "prounit");
        filedsMap.put("m_entryentity.propreparhours", "propreparhours");
        filedsMap.put("m_entryentity.workhourunit", "workhourunit");
        filedsMap.put("m_entryentity.prolineprio", "prolineprio");
        filedsMap.put("id", "dataid");
        filedsMap.put("m_entryentity.id", "entryid");
    }

    static {
        modifFiled.put("prolineprio", "prolineprio");
        modifFiled.put("workhourunit", "workhourunit");
        modifFiled.put("propreparhours", "propreparhours");
        modifFiled.put("baseunit", "prounit");
        modifFiled.put("dayoutput", "dayoutput");
        modifFiled.put("periodunit", "periodunit");
        modifFiled.put("properiod", "properiod");
        modifFiled.put("timeunit", "timeunit");
        modifFiled.put("beattime", "beattime");
        modifFiled.put("beat", "beat");
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // 将自身的页面id传给父视图
            parentView.getPageCache().put("page2", this.getView().getPageId());
        }

    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filtercontainerap = (FilterContainer)this.getControl("filtercontainerap");
        if (filtercontainerap != null) {
            filtercontainerap.setBillFormId(filterEntity);
            filtercontainerap.setNeedShareScheme(false);
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        FilterContainer filtercontainerap = (FilterContainer)this.getControl("filtercontainerap");
        if (filtercontainerap != null) {
            filtercontainerap.addAfterSearchClickListener(this);
        }
        BasedataEdit prounit = (BasedataEdit)this.getControl("prounit");
        if (prounit != null) {
            prounit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeSet = e.getChangeSet()[0];
        Collection<String> neeTagKeys = modifFiled.values();
        if (neeTagKeys.contains(name)) {
            this.getModel().setValue("ismodif", true, changeSet.getRowIndex());
        }

    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("tosave".equals(operateKey)) {
            String msg = SchedulePlanHelper.checkPremission(operateKey, "mps_productlineschedule", appId);
            if (msg.length() > 0) {
                args.setCancel(true);
                this.getView().showErrorNotification(msg);
            }

        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        if ("tosave".equals(operateKey) && operationResult.isSuccess()) {
            List<Integer> index = this.saveCopyData();
            this.rollBackTag(index);
        } else if ("closepage".equals(operateKey)) {
            // 关闭按钮
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("close");
                this.getView().sendFormAction(parentView);
            }
        } else if ("tofresh".equals(operateKey)) {
            FormOperate source = (FormOperate)evt.getSource();
            this.tofresh(source);
        }

    }

    /**
     * Caches the advanced and fast filters separately, so getFilterCache can later apply them to
     * the copy lookup and to the refresh. With any filter, the query is limited to audited and
     * enabled rules and to entry rows that have a product. It is also limited to the production
     * org of the compute parameter when one is found. checkNeedTips may hold the load back for a
     * confirm. With no filter at all, fresh(0) runs directly and does not check for unsaved edits.
     */
    public void click(final SearchClickEvent evt) {
        List<QFilter> filters = evt.getFilterParameter().getQFilters();
        List<QFilter> fastQFilters = evt.getFastQFilters();
        // 保存一份覆盖整体的条件
        this.putFilterCache("comFilter", filters);
        this.putFilterCache("fastFiler", fastQFilters);
        if (filters.size() > 0 || fastQFilters.size() > 0) {
            List<QFilter> list = new ArrayList<>(10);
            list.add(new QFilter("status", "=", "C"));
            list.add(new QFilter("enable", "=", "1"));
            long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
            if (dynamicObject != null) {
                list.add(BaseDataServiceHelper.getBaseDataFilter("mps_prolineruledef", dynamicObject.getLong("produceorg.id")));
            }

            list.add(new QFilter("m_entryentity.pronum.id", ">", 0L));
            list.addAll(filters);
            list.addAll(fastQFilters);
            if (!this.checkNeedTips(list)) {
                this.updateEntry(list);
            }
        } else {
            this.fresh(0);
        }

    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        int row = evt.getRow();
        if ("prounit".equals(name)) {
            DynamicObject entity = this.getModel().getEntryRowEntity("entryentity", row);
            QFilter unitQFilter = ProdScheduleHelper.getUnitQFilter(entity.getLong("pronum_id"));
            evt.getCustomQFilters().add(unitQFilter);
        }

    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if ("saveChangeTip".equals(callBackId)) {
            if (result == MessageBoxResult.Yes) {
                String searchQFilter = this.getPageCache().get("searchQFilter");
                if (searchQFilter != null && searchQFilter.length() > 0) {
                    QFilter filter = QFilter.fromSerializedString(searchQFilter);
                    List<QFilter> list = new ArrayList<>(10);
                    Collections.addAll(list, filter.toArray());
                    this.updateEntry(list);
                }
            }
        } else if ("fresh".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.fresh(0);
        }

    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
        SchedulePlanHelper.deleteRuleData();
    }

    /**
     * A fromParam option of "1" reloads at once, without checking for unsaved rows. Otherwise
     * unsaved rows, as judged by SchedulePlanHelper on the ismodif flag, raise a Yes/No confirm
     * whose Yes path reloads through confirmCallBack. With no unsaved rows it reloads directly.
     */
    private void tofresh(final FormOperate source) {
        OperateOption option = source.getOption();
        String fromParam = option.getVariableValue("fromParam", "");
        if ("1".equals(fromParam)) {
            this.fresh(1);
        } else if (SchedulePlanHelper.checkEntryUnSaveData(this.getModel(), "entryentity", "ismodif")) {
            this.getView().showConfirm(
                ResManager.loadKDString(
                    "存在修改没有保存，刷新会丢失这次修改内容，是否继续？", "ProductLineScheduleRuleFormPlugin_4", "mmc-mps-formplugin",
                    new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("fresh", this));
        } else {
            this.fresh(0);
        }

    }

    /**
     * Returns true when any row is flagged, which tells click not to load now. In that case all
     * filters are ANDed onto a "1 = 1" seed and serialized under searchQFilter, so confirmCallBack
     * can rerun the same search. This relies on and adding to f itself, as the other and calls in
     * this class do.
     */
    private boolean checkNeedTips(final List<QFilter> list) {
        boolean hasModified = false;
        for (DynamicObject row : this.getModel().getEntryEntity("entryentity")) {
            if (row.getBoolean("ismodif")) {
                hasModified = true;
                break;
            }
        }

        if (hasModified) {
            QFilter f = new QFilter("1", "=", 1);
            list.forEach(f::and);
            this.getPageCache().put("searchQFilter", f.toSerializedString());
            String msg = ResManager.loadKDString(
                "存在修改没有保存，查询数据会丢失这次修改内容，是否继续？", "ProductLineScheduleRuleFormPlugin_1", "mmc-mps-formplugin",
                new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("saveChangeTip", this));
        }

        return hasModified;
    }

    /**
     * Clears the grid and creates one row per query result of a rule without copy rows and one per
     * copy row before filling, with the results ordered by production line id. An empty or null result leaves the grid cleared. For a rule
     * that has copy rows, the first result row of that rule writes all its copy rows and records
     * the rule id, so later rows of the same rule are skipped. For example, if rule 7 has entries
     * 70 and 71 and copy rows c1 and c2, grid rows 0 and 1 get c1 and c2, and the row for entry 71
     * is skipped.
     */
    private void updateEntry(final List<QFilter> list) {
        DynamicObjectCollection objs = QueryServiceHelper.query("mps_prolineruledef", searchFileds,
            list.toArray(new QFilter[0]), "prolinenum.id");
        this.getModel().deleteEntryData(entryKey);
        if (objs != null && objs.size() != 0) {
            Map<Long, List<DynamicObject>> copyData = this.getCopyData(objs);
            Set<Long> contids = new HashSet<>(16);
            // 一行规则分录一行，已有副本的规则以副本的全部分录行代替
            int rows = (int)objs.stream().filter(t -> !copyData.containsKey(t.getLong("id"))).count()
                + copyData.values().stream().mapToInt(List::size).sum();
            int[] index = this.getModel().batchCreateNewEntryRow(entryKey, rows);
            int i = 0;
            this.getModel().beginInit();
            for (DynamicObject obj : objs) {
                if (contids.contains(obj.getLong("id"))) {
                    continue;
                }
                // 已有副本的规则以副本的分录行代替
                List<DynamicObject> l = copyData.get(obj.getLong("id"));
                if (l != null && l.size() > 0) {
                    for (DynamicObject copyObj : l) {
                        this.fillRowData(copyObj, index[i]);
                        this.getModel().setValue("iscopy", true, index[i]);
                        i++;
                    }
                    contids.add(obj.getLong("id"));
                    continue;
                }
                this.fillRowData(obj, index[i]);
                i++;
            }
            this.getModel().endInit();
            this.getView().updateView(entryKey);
        }
    }

    /**
     * Looks up the enabled copies of the loaded rules for the current workspace parameter and
     * groups their entry rows by baseid, which is the source rule id. The cached search filters
     * are ANDed on too, so copy rows must meet the same conditions as the shown rules. updateEntry
     * calls this only with a non-empty result, so ids is never empty here.
     */
    private Map<Long, List<DynamicObject>> getCopyData(DynamicObjectCollection objs) {
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        Set<Long> ids = objs.stream().map((t) -> {
            return t.getLong("id");
        }).collect(Collectors.toSet());
        QFilter filter = new QFilter("baseid", "in", ids);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("paramid", "=", paramid));
        this.getFilterCache(filter);
        DynamicObjectCollection query =
                QueryServiceHelper.query("mps_prolineruleset", searchFileds + ",baseid", filter.toArray());
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject obj : query) {
            List<DynamicObject> list =
                map.computeIfAbsent(obj.getLong("baseid"), (f) -> new ArrayList<>(10));
            list.add(obj);
        }

        return map;
    }

    /**
     * Changes the filter passed in by ANDing onto it the cached advanced and fast filters.
     * putFilterCache stores an empty string when there is no filter, and that is skipped here.
     */
    private void getFilterCache(final QFilter filter) {
        String comFilter = this.getPageCache().get("comFilter");
        String fastFiler = this.getPageCache().get("fastFiler");
        if (comFilter != null && comFilter.length() > 0) {
            QFilter f = QFilter.fromSerializedString(comFilter);
            filter.and(f);
        }

        if (fastFiler != null && fastFiler.length() > 0) {
            QFilter f = QFilter.fromSerializedString(fastFiler);
            filter.and(f);
        }

    }

    /**
     * Copies every mapped field into the grid row. The product is skipped when its id is 0, so the
     * product field stays empty instead of pointing to id 0.
     */
    private void fillRowData(final DynamicObject obj, final int index) {
        for (Map.Entry<String, String> next : filedsMap.entrySet()) {
            if ("pronum".equals(next.getValue()) && (Long)obj.get(next.getKey()) == 0L) {
                continue;
            }

            this.getModel().setValue(next.getValue(), obj.get(next.getKey()), index);
        }
    }

    /**
     * Groups the grid rows by dataid, which holds the copy id for copy rows and the source rule id
     * for the others. Every rule shown, edited or not, is saved: source rules are cloned into new
     * copies and existing copies are updated. All of them go through one save on
     * mps_prolineruleset. The returned list holds every row index from 0 to n-1, so rollBackTag
     * clears all the flags.
     */
    private List<Integer> saveCopyData() {
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        Map<Long, List<DynamicObject>> modifData = new HashMap<>(16);
        List<Integer> index = new ArrayList<>(10);
        int i = 0;
        Set<Long> sourceid = new HashSet<>(16);
        Set<Long> copyid = new HashSet<>(16);
        for (DynamicObject row : entryEntity) {
            List<DynamicObject> l = modifData.computeIfAbsent(row.getLong("dataid"), (f) -> new ArrayList<>(5));
            if (row.getBoolean("iscopy")) {
                copyid.add(row.getLong("dataid"));
            } else {
                sourceid.add(row.getLong("dataid"));
            }

            l.add(row);
            index.add(i++);
        }

        List<DynamicObject> saveList = new ArrayList<>(10);
        Date currDate = new Date();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        long[] nids = null;
        if (sourceid.size() > 0) {
            MainEntityType olddt = MetadataServiceHelper.getDataEntityType("mps_prolineruledef");
            DynamicObject[] sourceData = BusinessDataServiceHelper.load(sourceid.toArray(new Object[0]), olddt);
            // One new id is taken per source rule, and each is used in the order the rules were
            // loaded. The same ids are used after the save to find the new copies.
            nids = DB.genGlobalLongIds(sourceid.size());
            int k = 0;
            CloneToNewDTUtils cloneToNewDTUtils = new CloneToNewDTUtils(false, true);
            MainEntityType newdt = MetadataServiceHelper.getDataEntityType("mps_prolineruleset");
            for (DynamicObject sobj : sourceData) {
                DynamicObject clone = (DynamicObject)cloneToNewDTUtils.clone(olddt, newdt, sobj);
                this.copyTheData(sobj, modifData.get(sobj.getLong("id")), clone, nids[k++], currentUserId, currDate,
                    paramid);
                saveList.add(clone);
            }
        }

        if (copyid.size() > 0) {
            DynamicObject[] copyData = BusinessDataServiceHelper.load(copyid.toArray(new Object[0]),
                MetadataServiceHelper.getDataEntityType("mps_prolineruleset"));
            for (DynamicObject cobj : copyData) {
                this.updateCopyData(cobj, modifData.get(cobj.getLong("id")));
                saveList.add(cobj);
            }
        }

        if (saveList.size() > 0) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("source", "dyform");
            operateOption.setVariableValue("ishasright", "true");
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "mps_prolineruleset",
                saveList.toArray(new DynamicObject[0]), operateOption);
            // On failure, every error or validation message is listed after the heading, and an
            // empty list is returned, so no flags are cleared and no rows are rebound.
            if (!saveResult.isSuccess()) {
                String msg = ResManager.loadKDString(
                    "保存失败：\r\n", "ProductLineScheduleRuleFormPlugin_2", "mmc-mps-formplugin",
                    new Object[0]);
                List<IOperateInfo> allErrorOrValidateInfo = saveResult.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                allErrorOrValidateInfo.forEach((t) -> {
                    sb.append(t.getMessage()).append("\r\n");
                });
                this.getView().showErrorNotification(msg + sb);
                return new ArrayList<>(10);
            }

            // New copies are rebound here; rows of existing copies already carry copy ids, and
            // only the rows added to them are rebound below.
            if (nids != null) {
                QFilter filter = new QFilter("id", "in", nids);
                DynamicObjectCollection copyRows = QueryServiceHelper.query("mps_prolineruleset",
                    "id,baseid,m_entryentity.id,m_entryentity.baseentryid", new QFilter[] {filter});
                this.changeDataid(copyRows);
            }
            // 已有副本新增的行取副本新分录的id，下次保存时更新而不再新增
            Map<String, Long> addedIds = new HashMap<>(16);
            for (DynamicObject saved : saveList) {
                for (DynamicObject entry : saved.getDynamicObjectCollection("m_entryentity")) {
                    addedIds.put(saved.getLong("id") + "_" + entry.getLong("baseentryid"), entry.getLong("id"));
                }
            }
            for (int r = 0; r < entryEntity.size(); r++) {
                DynamicObject row = entryEntity.get(r);
                Long entryId = addedIds.get(row.getLong("dataid") + "_" + row.getLong("entryid"));
                if (row.getLong("entryid") < 0L && entryId != null) {
                    this.getModel().setValue("entryid", entryId, r);
                }
            }

            this.getView()
                .showSuccessNotification(ResManager.loadKDString(
                    "保存成功。", "ProductLineScheduleRuleFormPlugin_3", "mmc-mps-formplugin", new Object[0]));
        }

        return index;
    }

    /**
     * Matches each grid row, keyed as dataid_entryid, to a new copy entry row keyed as
     * baseid_baseentryid. For example, rule 7 entry 70 cloned to copy 900 entry 901 gives key
     * "7_70" on both sides. The row then gets dataid 900, entryid 901 and iscopy, so the next save
     * updates copy 900 instead of cloning rule 7 again.
     */
    private void changeDataid(final DynamicObjectCollection copyRows) {
        Map<String, DynamicObject> copyRowByBaseKey = copyRows.stream().collect(
                Collectors.toMap(t -> t.getLong("baseid") + "_" + t.getLong("m_entryentity.baseentryid"), (t) -> t));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        this.getModel().beginInit();

        for (int i = 0; i < entryEntity.size(); ++i) {
            DynamicObject row = entryEntity.get(i);
            String unique = row.getLong("dataid") + "_" + row.getLong("entryid");
            DynamicObject dynamicObject = copyRowByBaseKey.get(unique);
            if (dynamicObject != null) {
                this.getModel().setValue("dataid", dynamicObject.getLong("id"), i);
                this.getModel().setValue("entryid", dynamicObject.getLong("m_entryentity.id"), i);
                this.getModel().setValue("iscopy", true, i);
            }
        }

        this.getModel().endInit();
        this.getView().updateView(entryKey);
    }

    /**
     * Sets the copy's status back to A. Each existing entry row whose id matches a grid row's
     * positive entryid gets its tracked fields from that grid row. Grid rows with a negative
     * entryid are then appended as new entry rows.
     */
    private void updateCopyData(final DynamicObject dynamicObject, final List<DynamicObject> value) {
        dynamicObject.set("status", "A");
        DynamicObjectCollection m_entryentity = dynamicObject.getDynamicObjectCollection("m_entryentity");
        Map<Long, DynamicObject> gridRowByEntryId = value.stream().filter((t) -> {
            return t.getLong("entryid") > 0L;
        }).collect(Collectors.toMap((t) -> {
            return t.getLong("entryid");
        }, (t) -> {
            return t;
        }));
        for (DynamicObject row : m_entryentity) {
            long id = row.getLong("id");
            DynamicObject mr = gridRowByEntryId.get(id);
            if (mr != null) {
                for (Map.Entry<String, String> next : modifFiled.entrySet()) {
                    row.set(next.getKey(), mr.get(next.getValue()));
                }
            }
        }

        this.handlerNewAddRow(value, m_entryentity);
    }

    /**
     * Fills the clone's header: status A, the current user and time in all creator, modifier and
     * auditor fields, the pre-generated id, the workspace parameter, and baseid set to the source
     * rule id. The entry rows are then synced from the grid.
     */
    private DynamicObject copyTheData(final DynamicObject dynamicObject, final List<DynamicObject> value, final DynamicObject newObj,
        final long nid, final long currentUserId, final Date currDate, final long paramid) {
        newObj.set("status", "A");
        newObj.set("creator", currentUserId);
        newObj.set("modifier", currentUserId);
        newObj.set("auditor", currentUserId);
        newObj.set("createtime", currDate);
        newObj.set("modifytime", currDate);
        newObj.set("auditortime", currDate);
        newObj.set("id", nid);
        newObj.set("paramid", paramid);
        newObj.set("baseid", dynamicObject.getLong("id"));
        this.sychModif(newObj, value, dynamicObject.getDynamicObjectCollection("m_entryentity"));
        return newObj;
    }

    /**
     * Pairs clone entry rows with source entry rows by position, so it relies on the clone keeping
     * the source's row count and order. baseentryid stores the source entry id, which changeDataid
     * later uses to match rows. Tracked fields are then overwritten from the grid row with the
     * same entryid.
     */
    private void sychModif(final DynamicObject newObj, final List<DynamicObject> mlist, final DynamicObjectCollection oldCell) {
        DynamicObjectCollection m_entryentity = newObj.getDynamicObjectCollection("m_entryentity");
        Map<Long, DynamicObject> entryMap = mlist.stream().filter((t) -> {
            return t.getLong("entryid") > 0L;
        }).collect(Collectors.toMap((t) -> {
            return t.getLong("entryid");
        }, (t) -> {
            return t;
        }));

        for (int i = 0; i < m_entryentity.size(); ++i) {
            DynamicObject nrow = m_entryentity.get(i);
            DynamicObject orow = oldCell.get(i);
            nrow.set("baseentryid", orow.get("id"));
            long rowid = orow.getLong("id");
            DynamicObject modifRow = entryMap.get(rowid);
            if (modifRow != null) {
                for (Map.Entry<String, String> next : modifFiled.entrySet()) {
                    nrow.set(next.getKey(), modifRow.get(next.getValue()));
                }
            }
        }

        this.handlerNewAddRow(mlist, m_entryentity);
    }

    /**
     * Grid rows with a negative entryid become new entry rows, with that negative value kept in
     * baseentryid. Rows whose entryid is 0 are neither matched nor added, here or in the callers.
     */
    private void handlerNewAddRow(final List<DynamicObject> mlist, final DynamicObjectCollection m_entryentity) {
        List<DynamicObject> addEntry = mlist.stream().filter((t) -> {
            return t.getLong("entryid") < 0L;
        }).collect(Collectors.toList());
        for (DynamicObject addRow : addEntry) {
            DynamicObject nrow = m_entryentity.addNew();
            nrow.set("baseentryid", addRow.get("entryid"));
            for (Map.Entry<String, String> next : modifFiled.entrySet()) {
                nrow.set(next.getKey(), addRow.get(next.getValue()));
            }
        }

    }

    /**
     * Clears ismodif on the given rows inside one init block and then refreshes the grid once.
     */
    private void rollBackTag(final List<Integer> index) {
        this.getModel().beginInit();
        for (Integer i : index) {
            this.getModel().setValue("ismodif", false, i);
        }

        this.getModel().endInit();
        this.getView().updateView(entryKey);
    }

    /**
     * ANDs the filters into one and caches it serialized. The first filter is copied, so the and
     * calls add to the copy and not to the caller's first filter. For example, [A, B, C] becomes
     * copy(A) with B and C added. A null or empty list stores an empty string.
     */
    private void putFilterCache(final String cacheKey, final List<QFilter> filters) {
        if (filters != null && filters.size() != 0) {
            QFilter f = new QFilter("1", "=", "1");
            int i = 0;
            for (QFilter filter : filters) {
                if (i == 0) {
                    f = filter.copy();
                } else {
                    f = f.and(filter);
                }
                i++;
            }

            // 过滤条件
            this.getPageCache().put(cacheKey, f.toSerializedString());
        } else {
            this.getPageCache().put(cacheKey, "");
        }

    }

    /**
     * Does nothing when no compute parameter is found for the workspace. Otherwise it collects
     * every audited, enabled work centre visible to the parameter's production org. It then loads
     * the audited, enabled rules with products of that org whose production line is one of those
     * work centres, narrowed by the cached search filters.
     */
    private void fresh(final int flag) {
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
        if (dynamicObject != null) {
            long proordid = dynamicObject.getLong("produceorg.id");
            List<QFilter> list = new ArrayList<>(10);
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", proordid);
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
            List<Object> lineid =
                    QueryServiceHelper.queryPrimaryKeys("mpdm_workcentre", filter.toArray(), null, -1);
            list.add(new QFilter("status", "=", "C"));
            list.add(new QFilter("enable", "=", "1"));
            list.add(new QFilter("m_entryentity.pronum.id", ">", 0L));
            list.add(BaseDataServiceHelper.getBaseDataFilter("mps_prolineruledef", dynamicObject.getLong("produceorg.id")));
            filter = new QFilter("prolinenum.id", "in", lineid);
            this.getFilterCache(filter);
            list.add(filter);
            this.updateEntry(list);
        }

    }
}
