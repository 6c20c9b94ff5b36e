/*
 * Runs a wizard form that collects a plan organization, a plan program and a demand scope, then
 * starts a master production schedule calculation. When the form is created it picks a permitted
 * organization, then restores the last organization and program from a session cache if they still
 * qualify. The F7 pickers are narrowed by organization, program settings and rows already entered.
 * The scope comes from one of two tabs: source-bill demand rows pulled through a data-source query
 * into entryentity, or plain materials in entryentity_m; entering one tab while the other holds
 * rows asks before clearing them. The start-calculation operation checks for a running
 * calculation, gets a log number, saves a log that carries the scope, calls the remote calc
 * service and opens the resulting log.
 */
package kd.mmc.mps.formplugin.plancalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mps.common.cache.MpsPlanCalcSessionCache;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

public class MpsPlanCalcWizardPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener {
    /**
     * Written to only while extension fields are resolved, where it records the developer identity
     * used to strip field prefixes.
     */
    private static final Log logger = LogFactory.getLog(MpsPlanCalcWizardPlugin.class);// 组织
    protected static final String ORG = "org";
    // 方案
    protected static final String PLANPROGRAM = "plangram";
    protected static final String ID = "id";
    /**
     * One entity serves as the code-rule entity for the log number, the entity queried for running
     * calculations, the entity saved in createNewLog and the form opened afterwards.
     */
    protected static final String MPS_PLANCACULATE_LOG = "mps_plancaculate_log";
    // 主生产计划计算开始计算
    protected static final String START_CAL = "startcaculate";
    /**
     * Copied unchanged from the wizard onto the calculation log.
     */
    protected static final String ALLOWDATE = "isallowdateinpast";
    // 计划日期
    protected static final String PLANDATE = "plandate";

    // 流式布局-选单页签: 需求范围
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * The entryentity keys below also make up KNOWN_ENTRY_FIELDS, which is how getExtFieldInfos
     * tells standard columns apart from developer extension columns.
     */
    private static final String ENTRYBILLTYPE = "entrybilltype";
    private static final String ENTRYBILLNO = "entrybillno";
    private static final String ENTRYMATERIAL = "entrymaterial";
    private static final String ENTRYUNIT = "entryunit";
    private static final String DEMANDQTY = "demandqty";
    private static final String DEMANDDATE = "demanddate";
    /**
     * Together with BILLENTRYID this identifies a source demand; both are compared against other
     * rows and against calculation records to exclude demands already chosen or already
     * calculated.
     */
    private static final String BILLID = "billid";
    private static final String BILLENTRYID = "billentryid";
    private static final String ENTRYSEQ = "entryseq";
    /**
     * Holds the source entry key parsed by getBillEntryKey, or an empty string when the data
     * source exposes none.
     */
    private static final String BILLENTRYKEY = "billentrykey";
    /**
     * Must be filled, along with the material, before the BOM picker opens.
     */
    private static final String REQUIREORG = "requireorg";
    private static final String BILLTYPE = "billtype";
    private static final String CONFIGUREDCODE = "configuredcode";
    private static final String TRACKNUMBER = "tracknumber";
    private static final String PROJECTNUMBER = "projectnumber";
    private static final String WBS = "wbs";
    private static final String AUXPTY = "auxpty";
    /**
     * Not part of the batch fill, so rows created from a data source start without a BOM; the user
     * picks it, and fillCalcScopeEntry passes it into the scope.
     */
    private static final String BOM = "bom";


    /**
     * Set to "A" when the source bill and entry pair already appears in mps_reqcalc_record,
     * otherwise "B".
     */
    private static final String RUNTYPE = "runtype";
    // 流式布局-未计算的需求才允许选择
    private static final String UNCALC_ONLY = "uncalc_only";

    // 流式布局-选单/选料页签
    private static final String TAB_AP = "tabap";
    // 流式布局-选单页签
    private static final String TAB_BILL = "tab_bill";
    // 流式布局-选料页签
    private static final String TAB_MATERIAL = "tab_material";

    // 流式布局-页签切换时确认回调ID
    private static final String CONFIRM_TAB_SWITCH = "confirm_tab_switch";
    // 需求计算记录
    private static final String MPS_REQCALC_RECORD = "mps_reqcalc_record";

    // 流式布局-选料页签-物料分录
    private static final String ENTRY_ENTITY_M = "entryentity_m";
    // 流式布局-选料页签-物料
    private static final String ENTRYMATERIAL_M = "entrymaterial_m";

    // 物料计划表
    private static final String MPDM_MATERIALPLAN = "mpdm_materialplan";

    // 计算范围: 分录标识
    protected static final String CALCSCOPE_ENTRY = "calcscope_entry";
    // 计算范围: 选择类型
    protected static final String CALCSCOPE_SELTYPE = "scope_seltype";
    // 计算范围: 物料
    protected static final String CALCSCOPE_MATERIAL = "scope_material";
    // 计算范围: BOM
    protected static final String CALCSCOPE_BOM = "scope_bom";
    // 计算范围: 单据内码
    protected static final String CALCSCOPE_SOURCEBILLID = "scope_billid";
    // 计算范围: 源单分录内码
    protected static final String CALCSCOPE_SOURCEBILLENTRYID = "scope_billentryid";
    // 计算范围: 源单分录标识
    protected static final String CALCSCOPE_BILLENTRYKEY = "scope_billentrykey";
    // 计算范围: 单据类型
    protected static final String CALCSCOPE_BILLTYPE = "scope_billtype";
    // 选择类型: 物料
    protected static final String SELTYPE_MATERIAL = "M";

    // 选择类型: 单据
    protected static final String SELTYPE_BILL = "B";


    /**
     * Looked up by bill-type id; its billfieldtransfer.srcbill names the source bill form whose
     * list is opened.
     */
    private static final String MRP_RESOURCE_DATACONFIG = "mrp_resource_dataconfig";

    /**
     * Action id linking the source-bill list's close to closedCallBack; the page-cache keys
     * selectSrcBillFocusRow and selectSrcBillResId travel with it.
     */
    private static final String CALLBACK_SELECT_SRC_BILL = "callback_select_src_bill";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The permission default runs first so that a valid cached organization from the previous
        // run can override it.
        super.afterCreateNewData(e);
        // 默认组织
        setOrgByPermission();

        // These cache values are written by execMPSPlan after a calculation starts, as id strings
        // or "" when nothing was selected; blank values are ignored below.
        String orgId = MpsPlanCalcSessionCache.getCache(ORG);
        String plan_gramId = MpsPlanCalcSessionCache.getCache(PLANPROGRAM);
        setOrgAndPlanGramByCache(orgId, plan_gramId);
    }

    /**
     * 设置应组织和方案
     */
    protected void setOrgAndPlanGramByCache(String orgId, String planGramId) {
        //计划组织
        boolean orgExists = StringUtils.isNotBlank(orgId) && QueryServiceHelper
                .exists("bos_org", Long.valueOf(orgId));
        // A cached organization that no longer exists leaves the permission default in place, and
        // the cached program is skipped too because it is only restored under a restored
        // organization.
        if (orgExists) {
            //设置计划组织
            getModel().setValue(ORG, Long.valueOf(orgId));
            //设置计划方案
            if (StringUtils.isNotBlank(planGramId)) {
                // The program is set after the organization because propertyChanged clears the
                // program whenever the organization changes.
                QFilter qFilterId = new QFilter(ID, "=", Long.valueOf(planGramId));
                // Only a program with status C and enable 1 is restored, the same status pair the
                // BOM picker requires.
                QFilter qFilterStatus = new QFilter("status", "=", "C");
                qFilterStatus.and(new QFilter("enable", "=", "1"));

                boolean planGramExists = QueryServiceHelper.exists("mps_planprogram", new QFilter[]{qFilterId, qFilterStatus});
                if (planGramExists) {
                    getModel().setValue(PLANPROGRAM, Long.valueOf(planGramId));
                }
            }
        }
    }

    /**
     * 根据权限设置应组织和计划组织
     */
    private void setOrgByPermission() {
        long userId = RequestContext.get().getCurrUserId();
        // Falls back to the "mps" app when the form was opened without an app id.
        String appId = StringUtils.isBlank(getView().getFormShowParameter().getAppId()) ? "mps" : getView().getFormShowParameter().getAppId();
        // Asks for the organizations in which the user holds the given permission item on this
        // form within the app.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId,
                BizAppServiceHelp.getAppIdByAppNumber(appId),
                getView().getFormShowParameter().getFormId(), "47150e89000000ac");
        List<Long> orgIds = result.getHasPermOrgs();
        // Organizations admitted by the plan view; the organization picker is limited to the same
        // set.
        Set<Long> planViewOrgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
        long orgid = RequestContext.get().getOrgId();
        // 有权限
        if (!orgIds.isEmpty()) {
            setOrgByPermission(orgid, orgIds, planViewOrgIds);
        }
        // 全权限
        else if (result.hasAllOrgPerm() && planViewOrgIds.contains(orgid)) {
            getModel().setValue(ORG, RequestContext.get().getOrgId());
        }
    }


    /**
     * 权限设置组织字段
     */
    private void setOrgByPermission(long orgid, List<Long> orgIds, Set<Long> planViewOrgIds) {
        // Example: current org 100, permitted [200, 100], plan view {100} gives 100; if the plan
        // view lacks 100, the result is 200, the first permitted org, which is not checked against
        // the plan view.
        if (orgIds.contains(orgid) && planViewOrgIds.contains(orgid)) {
            getModel().setValue(ORG, RequestContext.get().getOrgId());
        } else {
            getModel().setValue(ORG, orgIds.get(0));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Every control is null-checked because a layout may omit it; all registered pickers route
        // to beforeF7Select in this plugin.
        super.registerListener(e);
        //方案
        BasedataEdit planprogram = getView().getControl(PLANPROGRAM);
        if (planprogram != null) {
            planprogram.addBeforeF7SelectListener(this);
        }
        //组织
        BasedataEdit org = getView().getControl(ORG);
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
        //单据类型
        BasedataEdit entrybilltype = getView().getControl(ENTRYBILLTYPE);
        if (entrybilltype != null) {
            entrybilltype.addBeforeF7SelectListener(this);
        }
        //BOM
        BasedataEdit bom = getView().getControl(BOM);
        if (bom != null) {
            bom.addBeforeF7SelectListener(this);
        }
        //物料
        BasedataEdit materialM = getView().getControl(ENTRYMATERIAL_M);
        if (materialM != null) {
            materialM.addBeforeF7SelectListener(this);
        }

        //单据编号
        this.addClickListeners(new String[]{ENTRYBILLNO});

        // 页签切换监听
        Tab tab = getView().getControl(TAB_AP);
        // Needed so that moving between the bill and material tabs can warn before clearing the
        // other tab.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the control key; pickers that were not registered, such as requireorg or
        // entrymaterial, never arrive here.
        Control con = (Control) e.getSource();
        String key = con.getKey();
        if (PLANPROGRAM.equals(key)) {
            beforeF7SelectPlanProgram(e);
        } else if (ORG.equals(key)) {
            beforeF7SelectOrg(e);
        } else if (ENTRYBILLTYPE.equals(key)) {
            beforeF7SelectBillType(e);
        } else if (BOM.equals(key)) {
            beforeF7SelectBom(e);
        } else if (ENTRYMATERIAL_M.equals(key)) {
            beforeF7SelectMaterialM(e);
        }
    }

    /**
     * 计划方案F7之前事件处理
     *
     * @param e
     */
    private void beforeF7SelectPlanProgram(BeforeF7SelectEvent e) {
        Long orgId = checkOrgIsNull();
        // checkOrgIsNull already showed the error and returned -1 when ORG is empty, so only the
        // cancel is needed here.
        if (orgId <= 0) {
            // 计划组织为空, 无法选择计划方案
            e.setCancel(true);
        }
    }

    /**
     * 计划组织F7之前事件处理
     *
     * @param e
     */
    private void beforeF7SelectOrg(BeforeF7SelectEvent e) {
        // 计划组织
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // Passed to the organization list form as a custom parameter.
        param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        // 建立新过滤条件
        QFilter idFilter = new QFilter(ID, "in", PlanViewOrgHelper.getOrgIdsByPlanView());
        param.getListFilterParameter().getQFilters().add(idFilter);
    }

    /**
     * 单据类型F7选单前事件
     *
     * @param e
     */
    private void beforeF7SelectBillType(BeforeF7SelectEvent e) {
        // 方案为空时就无法选择该字段
        // 当页面方案不为空时, 只能选择方案分录中所选的单据类型
        DynamicObject planprogram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), PLANPROGRAM);
        if (planprogram == null) {
            // 请填写主生产计划方案。
            getView().showTipNotification(ResManager
                    .loadKDString("请填写主生产计划方案。",
                            "MpsPlanCalcWizardPlugin_1",
                            "mmc-mps-formplugin",
                            new Object[0]));
            e.setCancel(true);
        } else {
            // Collects the data-source registrations from program entries flagged
            // entryismrpoperat; only those bill types can be picked on a demand row.
            List<Long> ids = new ArrayList<>(8);
            DynamicObjectCollection entryentity = planprogram.getDynamicObjectCollection("entryentity");
            if (entryentity != null) {
                for (DynamicObject entry : entryentity) {
                    if (entry.getBoolean("entryismrpoperat")) {
                        ids.add(entry.getLong("resourceregister_id"));
                    }
                }
            }
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            QFilter idFilter = new QFilter(ID, "in", ids);
            param.getListFilterParameter().getQFilters().add(idFilter);
        }
    }

    /**
     * 选择BOM F7之前事件
     *
     * @param e 事件
     */
    private void beforeF7SelectBom(BeforeF7SelectEvent e) {
        int row = e.getRow();
        DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ENTRYMATERIAL, row);
        DynamicObject requireOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), REQUIREORG, row);
        if (material == null || requireOrg == null) {
            // %s为空。
            StringBuilder tip = new StringBuilder();
            if (requireOrg == null) {
                tip.append(ResManager.loadKDString("需求组织",
                        "MpsPlanCalcWizardPlugin_8",
                        "mmc-mps-formplugin",
                        new Object[0]));
            }
            if (material == null) {
                if (tip.length() > 0) {
                    tip.append("，");
                }
                tip.append(ResManager.loadKDString("物料编码",
                        "MpsPlanCalcWizardPlugin_7",
                        "mmc-mps-formplugin",
                        new Object[0]));
            }

            getView().showTipNotification(String
                    .format(ResManager
                                    .loadKDString("%s为空。",
                                            "MpsPlanCalcWizardPlugin_6",
                                            "mmc-mps-formplugin",
                                            new Object[0]),
                            tip.toString()));
            e.setCancel(true);
        } else {
            // 只能选择该物料的、已审核且有效的BOM
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            // The require organization is only checked for presence; the list is narrowed by
            // material plus status C and enable 1.
            param.getListFilterParameter().getQFilters().add(new QFilter("materialid", "=", material.getPkValue()));
            param.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "C"));
            param.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        }
    }

    /**
     * 选料页签物料F7之前事件
     *
     * @param e 事件
     */
    private void beforeF7SelectMaterialM(BeforeF7SelectEvent e) {
        // Available materials come from the program's demand organizations, through material plan
        // records, minus the materials already used on other rows.
        DynamicObject planprogram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), PLANPROGRAM);
        if (planprogram == null) {
            // 请填写主生产计划方案。
            getView().showTipNotification(ResManager
                    .loadKDString("请填写主生产计划方案。",
                            "MpsPlanCalcWizardPlugin_1",
                            "mmc-mps-formplugin",
                            new Object[0]));
            e.setCancel(true);
        } else {
            DynamicObjectCollection orgEntry = planprogram.getDynamicObjectCollection("orgentryentity");
            // Duplicate demand organizations across program rows collapse in the set.
            Set<Long> demandOrgIds = new HashSet<>(8);
            if (orgEntry != null) {
                for (DynamicObject entry : orgEntry) {
                    DynamicObject demandOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrydemandorg");
                    if (demandOrg != null) {
                        demandOrgIds.add(demandOrg.getLong("id"));
                    }
                }
            }
            // No demand organization means nothing may be chosen, so an id filter of 0 is forced
            // rather than leaving the list open.
            if (demandOrgIds.isEmpty()) {
                ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0L));
            } else {
                Set<Long> materialIds = new HashSet<>(32);
                // Builds the base-data control filter of the material plan entity for the
                // collected demand organizations.
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(MPDM_MATERIALPLAN, new ArrayList<>(demandOrgIds), false);
                QFilter planModeFilter = new QFilter("planmode", "=", "C");
                QFilter statusFilter = new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                // Reads only masterid from material plans with planmode C, status C and enable 1;
                // the try block closes the DataSet.
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), MPDM_MATERIALPLAN,
                        "masterid", new QFilter[]{orgFilter, planModeFilter,
                                statusFilter, enableFilter}, null)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        Long masterid = row.getLong("masterid");
                        // Null or non-positive master ids are dropped before they can reach the id
                        // filter.
                        if (masterid != null && masterid > 0) {
                            materialIds.add(masterid);
                        }
                    }
                }
                ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
                if (materialIds.isEmpty()) {
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0L));
                } else {
                    // The row being edited keeps its own material available so the same pick can
                    // be reopened; other rows' materials are removed to prevent duplicates.
                    // Example: plan materials {1,2,3}, row 0 holds 1, row 1 is being edited and
                    // holds 2, so the list offers {2,3}.
                    int row = e.getRow();
                    int size = getModel().getEntryRowCount(ENTRY_ENTITY_M);
                    for (int i = 0; i < size; i++) {
                        if (i != row) {
                            DynamicObject existMaterial = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ENTRYMATERIAL_M, i);
                            if (existMaterial != null) {
                                materialIds.remove((Long) existMaterial.getPkValue());
                            }
                        }
                    }
                    // All plan materials may already be used on other rows, which again forces the
                    // id filter of 0.
                    if (materialIds.isEmpty()) {
                        param.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0L));
                    } else {
                        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", materialIds));
                    }
                }
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Only the bill and material tabs take part; any other tab key returns early.
        String targetTabKey = event.getTabKey();
        boolean otherHasData;
        String confirmMsg;

        if (TAB_BILL.equals(targetTabKey)) {
            otherHasData = getModel().getEntryRowCount(ENTRY_ENTITY_M) > 0;
            confirmMsg = ResManager.loadKDString(
                    "已有选料数据，继续选单将清除选料数据。",
                    "MpsPlanCalcWizardPlugin_9",
                    "mmc-mps-formplugin",
                    new Object[0]);
        } else if (TAB_MATERIAL.equals(targetTabKey)) {
            otherHasData = getModel().getEntryRowCount(ENTRY_ENTITY) > 0;
            confirmMsg = ResManager.loadKDString(
                    "已有选单数据，继续选料将清除选单数据。",
                    "MpsPlanCalcWizardPlugin_10",
                    "mmc-mps-formplugin",
                    new Object[0]);
        } else {
            return;
        }

        if (otherHasData) {
            // The target is kept in the page cache because the answer arrives later in
            // confirmCallBack.
            getPageCache().put("pendingTabKey", targetTabKey);
            // 先切回去（阻止切换）
            Tab tab = getView().getControl(TAB_AP);
            // Reactivates the other of the two tabs, which is the one being left, so no switch
            // happens until the user confirms.
            tab.activeTab(TAB_BILL.equals(targetTabKey) ? TAB_MATERIAL : TAB_BILL);
            // 弹出确认框
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_TAB_SWITCH, this);
            getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBack);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // A No answer does nothing, leaving the user on the tab they came from with its data
        // intact.
        if (CONFIRM_TAB_SWITCH.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            String targetTabKey = getPageCache().get("pendingTabKey");
            if (TAB_BILL.equals(targetTabKey)) {
                // The tab being left is emptied before the target is activated, so any check run
                // on activation sees no rows there and does not ask again.
                getModel().deleteEntryData(ENTRY_ENTITY_M);
            } else if (TAB_MATERIAL.equals(targetTabKey)) {
                getModel().deleteEntryData(ENTRY_ENTITY);
            }
            // 切换到目标页签
            Tab tab = getView().getControl(TAB_AP);
            tab.activeTab(targetTabKey);
        }
    }

    /**
     * 检测组织是否为空
     */
    protected Long checkOrgIsNull() {
        // Returns the organization id, or -1 after showing an error; callers treat a value of 0 or
        // less as missing.
        if (getModel().getValue(ORG) != null) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            return org.getLong("id");
        } else {
            getView().showErrorNotification(ResManager
                    .loadKDString("请先录入计划组织。",
                            "MpsPlanCalcWizardPlugin_0",
                            "mmc-mps-formplugin",
                            new Object[0]));
            return -1L;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The change set holds one entry per changed row and is used for the row-level resets
        // below.
        ChangeData[] changeDatas = e.getChangeSet();
        if (ORG.equals(key)) {
            // 组织变化时清空计划方案及需求范围
            getModel().setValue(PLANPROGRAM, null);
            getModel().deleteEntryData(ENTRY_ENTITY);
            getModel().deleteEntryData(ENTRY_ENTITY_M);
        } else if (PLANPROGRAM.equals(key)) {
            // 选的方案有变化, 则原需求范围取消
            getModel().deleteEntryData(ENTRY_ENTITY);
            getModel().deleteEntryData(ENTRY_ENTITY_M);
        } else if (ENTRYBILLTYPE.equals(key)) {
            // Each change's data entity is the affected entry row, reset in place so that a new
            // bill type never keeps values from the old source bill.
            for (ChangeData changeData : changeDatas) {
                // 清空除了需求单据类型其他选择过的值,将BOM清空
                clearRowData(changeData.getDataEntity(), changeData.getRowIndex());
            }
        } else if (ENTRYBILLNO.equals(key)) {
            for (ChangeData changeData : changeDatas) {
                // Only a cleared bill number resets the row; a non-blank edit keeps the row's
                // values.
                if (StringUtils.isBlank(changeData.getNewValue())) {
                    clearRowData(changeData.getDataEntity(), changeData.getRowIndex());
                }
            }
        }
    }

    private void clearRowData(DynamicObject rowData, int rowIndex) {
        // A change without a row object leaves nothing to reset.
        if (rowData == null) {
            return;
        }
        // 生命周期开始
        getModel().beginInit();
        rowData.beginInit();
        // 遍历分录属性, 除需求单据类型、序号和主键外全部重置为默认值
        for (IDataEntityProperty prop : rowData.getDataEntityType().getProperties()) {
            String propName = prop.getName();
            // Bill type, seq, id and the primary key survive; everything else gets a type default,
            // for example a BigDecimal quantity becomes 0, a string bill number becomes "" and a
            // base-data field such as BOM becomes null.
            if (!ENTRYBILLTYPE.equals(propName) && !"seq".equals(propName) && !"id".equals(propName) && !(prop instanceof PKFieldProp)) {
                // Nested collections are emptied in place rather than replaced.
                if (prop instanceof DynamicCollectionProperty) {
                    DynamicObjectCollection col = rowData.getDynamicObjectCollection(propName);
                    if (col != null) {
                        col.clear();
                    }
                } else {
                    Object clearValue = getDefaultValueByProp(prop);
                    rowData.set(propName, clearValue);
                }
            }
        }
        // 生命周期结束
        rowData.endInit();
        getModel().endInit();
        getView().updateView(ENTRY_ENTITY);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The key is compared without regard to case, so only the bill-number cell leads to the
        // source-bill list.
        if (StringUtils.equalsIgnoreCase(key, ENTRYBILLNO)) {
            clickEntryBillNo();
        }
    }

    /**
     * 点击单据编号
     */
    private void clickEntryBillNo() {
        // 当计划方案为空时 提示：“请填写主生产计划方案。”
        DynamicObject plangram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), PLANPROGRAM);
        if (plangram == null) {
            // 请填写主生产计划方案。
            getView().showTipNotification(ResManager
                    .loadKDString("请填写主生产计划方案。",
                            "MpsPlanCalcWizardPlugin_1",
                            "mmc-mps-formplugin",
                            new Object[0]));
        } else {
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
            // The focused row is the row whose bill-number cell was clicked; it is replaced by the
            // selection later.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            // 需求单据类型
            DynamicObject resData = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ENTRYBILLTYPE, focusRow);
            // The message shows the row number 1-based, so focus row 0 is reported as row 1.
            if (resData == null) {
                // 需求范围第%s行，请先录入需求单据类型。
                getView().showTipNotification(String
                        .format(ResManager
                                        .loadKDString("需求范围第%s行，请先录入需求单据类型。",
                                                "MpsPlanCalcWizardPlugin_5",
                                                "mmc-mps-formplugin",
                                                new Object[0]),
                                focusRow + 1));
            } else {
                // The bill type's primary key doubles as the data-source configuration id for the
                // lookups that follow.
                long resId = (Long) resData.getPkValue();
                //根据 需求单据类型 设置的数据源，查 源单标识
                String srcBillEntityId = getSrcBillEntityId(resId);
                // Without a data configuration or a source bill on it, the click does nothing and
                // shows no message.
                if (StringUtils.isBlank(srcBillEntityId)) {
                    return;
                }
                // The query module carries the data source's entity, select fields and filters;
                // here it supplies list filters and the entry key.
                FetchDataQueryModule queryMD = DataSourceFetchDataUtil.getQueryModuleByModel(resId, null);
                String entryKeyForFilter = getBillEntryKey(queryMD);
                ListShowParameter showParameter = buildSrcBillListParam(srcBillEntityId, queryMD, resData, focusRow, entryKeyForFilter);
                showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SELECT_SRC_BILL));
                // The list closes in a later request, so the target row and bill type are carried
                // through the page cache for closedCallBack.
                getPageCache().put("selectSrcBillFocusRow", String.valueOf(focusRow));
                getPageCache().put("selectSrcBillResId", String.valueOf(resId));
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * 根据需求单据类型设置的数据源, 获取源单标识
     *
     * @param resId 需求单据类型设置的内码
     * @return 源单标识
     */
    private String getSrcBillEntityId(long resId) {
        // Reads only the srcbill field of the configuration's billfieldtransfer; a missing
        // configuration returns null.
        DynamicObject transferData = QueryServiceHelper.queryOne(MRP_RESOURCE_DATACONFIG,
                "billfieldtransfer.srcbill srcbill", new QFilter[]{new QFilter(ID, "=", resId)});
        if (transferData == null) {
            return null;
        } else {
            return transferData.getString("srcbill");
        }
    }

    /**
     * 构建源单列表参数
     *
     * @param srcBillEntityId   源单标识
     * @param queryMD           查询模型
     * @param resData           需求单据类型
     * @param focusRow          焦点行
     * @param billEntryKeyForFilter 源单分录标识(用于按分录排除)
     * @return ListShowParameter
     */
    private ListShowParameter buildSrcBillListParam(String srcBillEntityId, FetchDataQueryModule queryMD,
                                                    DynamicObject resData, int focusRow, String billEntryKeyForFilter) {
        // Filters are stacked in order: data-source filters first, then one exclusion built from
        // other rows and, optionally, calculation records.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(srcBillEntityId, true, 2);
        addDataSourceFilters(showParameter, queryMD);
        Set<Long> existBillIds = new HashSet<>(16);
        Set<Long> existEntryIds = new HashSet<>(16);
        collectExistBillIds(resData, focusRow, billEntryKeyForFilter, existBillIds, existEntryIds);
        collectCalcRecordIds(srcBillEntityId, existBillIds, existEntryIds);
        addExcludeFilters(showParameter, billEntryKeyForFilter, existBillIds, existEntryIds);
        return showParameter;
    }

    /**
     * 添加数据源查询过滤条件
     */
    private void addDataSourceFilters(ListShowParameter showParameter, FetchDataQueryModule queryMD) {
        // A data source without filters adds nothing and the list shows every source bill that its
        // own rules allow.
        QFilter[] dsFilters = queryMD.getqFilters();
        if (dsFilters != null) {
            for (QFilter dsFilter : dsFilters) {
                showParameter.getListFilterParameter().getQFilters().add(dsFilter);
            }
        }
    }

    /**
     * 收集已存在分录中相同需求单据类型的行的单据ID和分录ID
     */
    private void collectExistBillIds(DynamicObject resData, int focusRow, String billEntryKeyForFilter,
                                     Set<Long> existBillIds, Set<Long> existEntryIds) {
        // Only other rows with the same bill type count; the focus row is skipped so that its
        // current selection can be chosen again.
        int size = getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < size; i++) {
            if (i != focusRow) {
                DynamicObject rowBillType = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ENTRYBILLTYPE, i);
                if (rowBillType != null && rowBillType.getPkValue() != null
                        && rowBillType.getPkValue().equals(resData.getPkValue())) {
                    Object billid = DynamicObjDataUtil.getDataModelData(getModel(), BILLID, i);
                    Object billentryid = DynamicObjDataUtil.getDataModelData(getModel(), BILLENTRYID, i);
                    // Rows whose bill id is empty or zero are ignored, and their entry id is never
                    // read.
                    if (!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(billid))) {
                        existBillIds.add(Long.parseLong(billid.toString()));
                        // Entry ids are gathered only when the source has an entry key, because
                        // only then can the list exclude single entries.
                        if (billEntryKeyForFilter != null
                                && !DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(billentryid))) {
                            existEntryIds.add(Long.parseLong(billentryid.toString()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 收集智能计算关联记录中的已计算需求ID（仅"只能选入未计算的需求"打勾时生效）
     */
    private void collectCalcRecordIds(String srcBillEntityId, Set<Long> existBillIds, Set<Long> existEntryIds) {
        // Active only when uncalc_only is ticked; every calculation record for the source bill
        // entity is added, whatever its bill type.
        boolean uncalcOnly = Boolean.TRUE.equals(getModel().getValue(UNCALC_ONLY));
        if (!uncalcOnly) {
            return;
        }
        QFilter billObjFilter = new QFilter("bill_obj", "=", srcBillEntityId);
        try (DataSet calcDs = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                MPS_REQCALC_RECORD, "bill_id,billentry_id",
                new QFilter[]{billObjFilter}, null)) {
            while (calcDs.hasNext()) {
                Row calcRow = calcDs.next();
                existBillIds.add(calcRow.getLong("bill_id"));
                existEntryIds.add(calcRow.getLong("billentry_id"));
            }
        }
    }

    /**
     * 添加排除已选条件
     */
    private void addExcludeFilters(ListShowParameter showParameter, String billEntryKeyForFilter,
                                   Set<Long> existBillIds, Set<Long> existEntryIds) {
        // Entry-level exclusion wins when possible. Example: entry key billentry and entry ids
        // {11,12} give "billentry.id not in (11,12)", leaving the other entries of those bills
        // selectable. Without an entry key, or with no entry ids collected, whole bills are
        // excluded by "id not in" their bill ids.
        if (billEntryKeyForFilter != null && !existEntryIds.isEmpty()) {
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter(billEntryKeyForFilter + ".id", "not in", existEntryIds));
        } else if (!existBillIds.isEmpty()) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", existBillIds));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id is compared without regard to case, so closes from any other form are
        // ignored.
        if (!StringUtils.equalsIgnoreCase(event.getActionId(), CALLBACK_SELECT_SRC_BILL)) {
            return;
        }

        Object returnData = event.getReturnData();

        // 按ESC或Cancel，返回null
        if (returnData == null) {
            return;
        }

        String focusRowStr = getPageCache().get("selectSrcBillFocusRow");
        String resIdStr = getPageCache().get("selectSrcBillResId");

        // The focus row and bill type stored before the list opened are required; without them
        // nothing is filled.
        if (StringUtils.isBlank(focusRowStr) || StringUtils.isBlank(resIdStr)) {
            return;
        }

        int focusRow = Integer.parseInt(focusRowStr);
        long resId = Long.parseLong(resIdStr);

        // Only a list-row collection is handled; any other kind of return value is ignored.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows.isEmpty()) {
                return;
            }

            // Example: picks (bill 1, entry 11), (bill 1, entry 12), (bill 2, no entry) give bill
            // ids {1,2} and the map {1:{11,12}}, so bill 2 contributes all its entries and bill 1
            // only the two chosen.
            Set<Long> billIds = new LinkedHashSet<>(selectedRows.size());
            // billId -> Set<entryId>
            Map<Long, Set<Long>> billEntryMap = new LinkedHashMap<>(selectedRows.size());

            for (ListSelectedRow row : selectedRows) {
                Object pkValue = row.getPrimaryKeyValue();
                // A selected row without a primary key is skipped.
                if (pkValue == null) {
                    continue;
                }
                long billId = Long.parseLong(pkValue.toString());
                billIds.add(billId);

                Object entryPk = row.getEntryPrimaryKeyValue();
                // Entry keys exist when the list shows entries; an empty or zero key counts as no
                // entry selection for that bill.
                if (entryPk != null && !DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(entryPk))) {
                    billEntryMap.computeIfAbsent(billId, k -> new LinkedHashSet<>(4))
                            .add(Long.parseLong(entryPk.toString()));
                }
            }

            if (billIds.isEmpty()) {
                return;
            }

            // 数据源模式：通过 DataSourceFetchDataUtil 过滤选中的单据ID
            fillEntryRowsFromDataSource(focusRow, resId, billIds, billEntryMap);
        }
    }

    /**
     * 通过数据源取数，按用户选择的单据ID和分录ID过滤，填充需求范围分录
     */
    private void fillEntryRowsFromDataSource(int startRow, long resId, Set<Long> billIds,
                                             Map<Long, Set<Long>> billEntryMap) {
        // The data source is queried again, narrowed to the chosen bills, because the list only
        // returned keys and the entry rows need every mapped field.
        QFilter billIdFilter = new QFilter("id", "in", billIds);
        FetchDataQueryModule queryMD = DataSourceFetchDataUtil.getQueryModuleByModel(resId, null, billIdFilter);

        // 数据源中使用源单分录标识，需要获取它
        String billEntryKey = getBillEntryKey(queryMD);

        // Calculation records are matched by the source entity that the data source reads.
        String srcBillEntity = queryMD.getMt();
        // Keys have the form "billId-entryId"; the same format is produced for each data-source
        // row so that the two can be compared as strings.
        Set<String> calculatedRequires = new HashSet<>(16);
        // 加载已计算需求，判断runType
        QFilter billObjFilter = new QFilter("bill_obj", "=", srcBillEntity);
        try (DataSet calcDs = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                MPS_REQCALC_RECORD, "bill_id,billentry_id",
                new QFilter[]{billObjFilter}, null)) {
            while (calcDs.hasNext()) {
                Row calcRow = calcDs.next();
                calculatedRequires.add(String.format("%s-%s", calcRow.get("bill_id"), calcRow.get("billentry_id")));
            }
        }

        // 获取当前行的需求单据类型ID
        Object currentBillTypeId = null;
        // The bill type and the extension fields are read before the clicked row is deleted, since
        // that row may be the only sample getExtFieldInfos can use.
        DynamicObject currentBillType = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ENTRYBILLTYPE, startRow);
        if (currentBillType != null) {
            currentBillTypeId = currentBillType.getPkValue();
        }

        // 获取扩展字段映射（开发商字段 -> 数据源字段名）
        List<ExtFieldInfo> extFields = getExtFieldInfos();

        // 删除原有行
        getModel().deleteEntryRow(ENTRY_ENTITY, startRow);

        // 插入数据
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // This init bracket is closed only after batchCreateNewEntryRow, and the grid is then
        // refreshed explicitly.
        model.beginInit();

        // 构建TableValueSetter
        TableValueSetter vs = buildTableValueSetter(extFields);

        int seq = startRow;
        // The raw query uses the module's entity, OQL and filters, and the data source then shapes
        // it into the standard demand columns read below.
        try (DataSet dataSet = DataSourceFetchDataUtil.getDataSetByModel(queryMD, QueryServiceHelper.queryDataSet(
                this.getClass().getSimpleName(),
                queryMD.getMt(), queryMD.getOql(), queryMD.getqFilters(), null))) {
            RowMeta rowMeta = dataSet.getRowMeta();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // A missing bill id or entry id column reads as 0.
                Long billIdVal = getFieldValue(rowMeta, row, DefaultField.RequireField.BILLID, 0L);
                Long billEntryIdVal = getFieldValue(rowMeta, row, DefaultField.RequireField.BILLENTRYID, 0L);

                // 过滤：只保留用户选择的单据
                if (!billIds.contains(billIdVal)) {
                    continue;
                }

                // 如果指定了分录ID（来自单据分录列表），则进一步过滤分录
                Set<Long> selectedEntryIds = billEntryMap.get(billIdVal);
                // Entry filtering applies only to bills with entry picks; bills picked without
                // entries keep all their rows.
                if (selectedEntryIds != null && !selectedEntryIds.isEmpty() && !selectedEntryIds.contains(billEntryIdVal)) {
                    continue;
                }

                boolean isCalculated = calculatedRequires.contains(String.format("%s-%s", billIdVal, billEntryIdVal));
                // Example: a record for bill 5, entry 51 makes the row for 5/51 "A", while entry
                // 52 of the same bill is "B".
                String runtype = isCalculated ? "A" : "B";

                // seq increases by one per row that is actually added, so skipped rows leave no
                // gaps.
                addRowToValueSetter(vs, seq++, rowMeta, row, billEntryKey, runtype, currentBillTypeId, extFields);
            }
        }

        // 一次性写入
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 扩展字段信息
     */
    private static class ExtFieldInfo {
        /**
         * propName is the entry property being written, dsFieldName is the first column name tried
         * with the prefix removed, and prop is handed to MPSUtil.convert.
         */
        final String propName;     // 开发商实例字段 isvId_xxx
        final String dsFieldName;  // 数据源字段名（全小写，如 entryentity.isvid_xxx）
        final IDataEntityProperty prop; // 用于MPSUtil.convert的值类型

        ExtFieldInfo(String propName, String dsFieldName, IDataEntityProperty prop) {
            this.propName = propName;
            this.dsFieldName = dsFieldName;
            this.prop = prop;
        }
    }

    /** 已知字段集合，用于从dynamicProperty中排除 */
    private static final Set<String> KNOWN_ENTRY_FIELDS = new HashSet<>(Arrays.asList(
            ID, "seq", ENTRYBILLTYPE, ENTRYBILLNO, ENTRYMATERIAL, "entrymaterialname", "entrymaterialmodule", ENTRYUNIT,
            DEMANDQTY, DEMANDDATE, BILLID, BILLENTRYID, ENTRYSEQ, BILLENTRYKEY,
            REQUIREORG, BILLTYPE, CONFIGUREDCODE, TRACKNUMBER, PROJECTNUMBER, WBS, AUXPTY,
            RUNTYPE, BOM
    ));

    /**
     * 获取开发商扩展字段信息列表
     */
    private List<ExtFieldInfo> getExtFieldInfos() {
        // An empty grid yields no extension fields, because row 0 is the only source of the
        // entry's property list.
        List<ExtFieldInfo> extFields = new ArrayList<>(8);
        DynamicObject sampleRow = null;
        if (getModel().getEntryRowCount(ENTRY_ENTITY) > 0) {
            sampleRow = getModel().getEntryRowEntity(ENTRY_ENTITY, 0);
        }
        if (sampleRow == null) {
            return extFields;
        }

        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        // The developer sign is used as the prefix, falling back to the developer id when the sign
        // is blank.
        String isvSign = StringUtils.isNotBlank(isvInfo.getSign()) ? isvInfo.getSign() : isvInfo.getId();
        logger.info("MpsPlanCalcWizardPlugin - ISV info - isvId: {}, id: {}, sign: {}, name: {}",
                isvInfo.getIsvId(), isvInfo.getId(), isvInfo.getSign(), isvInfo.getName());

        String prefix = isvSign + "_";
        for (IDataEntityProperty prop : sampleRow.getDataEntityType().getProperties()) {
            String propName = prop.getName();
            // Standard columns, primary keys and nested collections are skipped; whatever remains
            // is treated as an extension column.
            if (KNOWN_ENTRY_FIELDS.contains(propName) || prop instanceof PKFieldProp
                    || prop instanceof DynamicCollectionProperty) {
                continue;
            }
            // 去掉开发商标识前缀得到数据源字段名
            String dataField;
            // Example: with prefix "abc_", property abc_color maps to entryentity.color; a
            // property without the prefix, such as remark, maps to entryentity.remark.
            if (propName.startsWith(prefix)) {
                dataField = propName.substring(prefix.length());
            } else {
                dataField = propName;
            }
            // Lower-casing with Locale.ENGLISH keeps column names independent of the server's
            // default locale.
            String dsFieldName = ("entryentity." + dataField).toLowerCase(Locale.ENGLISH);
            extFields.add(new ExtFieldInfo(propName, dsFieldName, prop));
        }
        return extFields;
    }

    /**
     * 构建TableValueSetter，包含已知字段和开发商扩展字段
     */
    private TableValueSetter buildTableValueSetter(List<ExtFieldInfo> extFields) {
        TableValueSetter vs = new TableValueSetter();
        // Nineteen standard fields in a fixed order that addRowToValueSetter mirrors value by
        // value; BOM is absent, so new rows keep their default BOM.
        vs.addField("seq");
        vs.addField(ENTRYBILLTYPE);
        vs.addField(ENTRYBILLNO);
        vs.addField(ENTRYMATERIAL);
        vs.addField(ENTRYUNIT);
        vs.addField(DEMANDQTY);
        vs.addField(DEMANDDATE);
        vs.addField(BILLID);
        vs.addField(BILLENTRYID);
        vs.addField(ENTRYSEQ);
        vs.addField(BILLENTRYKEY);
        vs.addField(REQUIREORG);
        vs.addField(BILLTYPE);
        vs.addField(CONFIGUREDCODE);
        vs.addField(TRACKNUMBER);
        vs.addField(PROJECTNUMBER);
        vs.addField(WBS);
        vs.addField(AUXPTY);
        vs.addField(RUNTYPE);
        // 开发商扩展字段
        for (ExtFieldInfo ext : extFields) {
            vs.addField(ext.propName);
        }
        return vs;
    }

    /**
     * 将数据源一行数据添加到TableValueSetter
     */
    private void addRowToValueSetter(TableValueSetter vs, int seq, RowMeta rowMeta, Row row,
                                     String billEntryKey, String runtype, Object currentBillTypeId,
                                     List<ExtFieldInfo> extFields) {
        // 基础字段
        Object[] knownValues = new Object[]{
                seq,
                currentBillTypeId,
                getFieldValue(rowMeta, row, DefaultField.RequireField.BILLNUMBER, ""),
                getFieldValue(rowMeta, row, DefaultField.RequireField.MATERIAL, 0L),
                getFieldValue(rowMeta, row, DefaultField.RequireField.BASEUNIT, 0L),
                getFieldValue(rowMeta, row, DefaultField.RequireField.QTY, BigDecimal.ZERO),
                havField(rowMeta, DefaultField.RequireField.DATE) ?
                        row.getDate(DefaultField.RequireField.DATE.getName().toLowerCase(Locale.ENGLISH)) : null,
                getFieldValue(rowMeta, row, DefaultField.RequireField.BILLID, 0L),
                getFieldValue(rowMeta, row, DefaultField.RequireField.BILLENTRYID, 0L),
                getFieldValue(rowMeta, row, DefaultField.RequireField.BILLENTRYSEQ, 0),
                billEntryKey != null ? billEntryKey : "",
                getFieldValue(rowMeta, row, DefaultField.RequireField.PRODUCTIONORGUNIT, 0L),
                getFieldValue(rowMeta, row, DefaultField.RequireField.ENTRYENTITYBILLTYPE, 0L),
                getFieldValue(rowMeta, row, DefaultField.RequireField.CONFIGUREDCODE, 0L),
                getFieldValue(rowMeta, row, DefaultField.RequireField.TRACKNUMBER, 0L),
                getFieldValue(rowMeta, row, DefaultField.RequireField.PROJECTNUMBER, 0L),
                getFieldValue(rowMeta, row, DefaultField.RequireField.WBS, 0L),
                getFieldValue(rowMeta, row, DefaultField.RequireField.MATERIALFLEXPROPS, 0L),
                runtype
        };

        // 开发商扩展字段
        Object[] extValues = new Object[extFields.size()];
        // Each extension value is resolved and converted on its own, so an absent column gives a
        // converted null instead of an error.
        for (int i = 0; i < extFields.size(); i++) {
            ExtFieldInfo ext = extFields.get(i);
            extValues[i] = getExtFieldValue(rowMeta, row, ext);
        }

        // 合并基础字段和扩展字段
        Object[] allValues = new Object[knownValues.length + extValues.length];
        // knownValues keeps the buildTableValueSetter order: seq, the clicked row's bill type
        // rather than a source value, then source fields; requireorg comes from PRODUCTIONORGUNIT
        // and the date is null when that column is missing. With two extension fields the combined
        // row holds 21 values.
        System.arraycopy(knownValues, 0, allValues, 0, knownValues.length);
        System.arraycopy(extValues, 0, allValues, knownValues.length, extValues.length);

        vs.addRow(allValues);
    }

    /**
     * 从数据源Row中获取开发商扩展字段值
     */
    private Object getExtFieldValue(RowMeta rowMeta, Row row, ExtFieldInfo ext) {
        // 以完整属性名（含开发商前缀）拼接的数据源字段名
        String dsFieldNameFull = ("entryentity." + ext.propName).toLowerCase(Locale.ENGLISH);
        try {
            // getFieldIndex throwing for an unknown name is what drives the fallback: first the
            // name without prefix, then the full property name, and finally a converted null.
            rowMeta.getFieldIndex(ext.dsFieldName);
            // 走到这里说明去掉前缀后的字段名匹配成功
            return MPSUtil.convert(row.get(ext.dsFieldName), ext.prop);
        } catch (Exception e) {
            try {
                rowMeta.getFieldIndex(dsFieldNameFull);
                // 完整属性名匹配成功
                return MPSUtil.convert(row.get(dsFieldNameFull), ext.prop);
            } catch (Exception e2) {
                // 都没有匹配上时按空值转换
               return MPSUtil.convert(null, ext.prop);
            }
        }
    }

    /**
     * 根据属性类型获取默认值
     */
    private Object getDefaultValueByProp(IDataEntityProperty prop) {
        // Primitive and boxed numbers default to zero, strings to "", booleans to false; dates,
        // base-data objects and any other type default to null.
        Class<?> propType = prop.getPropertyType();
        if (propType == null) {
            return null;
        }
        if (Long.class.isAssignableFrom(propType) || long.class.equals(propType)) {
            return 0L;
        } else if (Integer.class.isAssignableFrom(propType) || int.class.equals(propType)) {
            return 0;
        } else if (BigDecimal.class.isAssignableFrom(propType)) {
            return BigDecimal.ZERO;
        } else if (String.class.isAssignableFrom(propType)) {
            return "";
        } else if (Boolean.class.isAssignableFrom(propType) || boolean.class.equals(propType)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * 获得分录key（源单分录标识）
     */
    private String getBillEntryKey(FetchDataQueryModule queryMD) {
        // Only the first select field containing the lower-cased bill entry id name is examined.
        // Example: a field containing "(billentry.id)" yields billentry, while "(id)" has a single
        // segment and yields null, meaning the source has no entry key.
        for (String selectField : queryMD.getSelFields()) {
            if (!selectField.contains(DefaultField.RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            String quStr = selectField.substring(selectField.indexOf("(") + 1, selectField.indexOf(")"));
            String[] split = quStr.split("\\.");
            if (split.length >= 2) {
                return split[0];
            }
            break;
        }
        return null;
    }

    /**
     * 判断rowmeta是否有指定字段
     */
    private boolean havField(RowMeta rowMeta, DefaultField.RequireField field) {
        // Returns whether the lower-cased name is a column, relying on getFieldIndex throwing for
        // unknown names.
        String fieldName = field.getName().toLowerCase(Locale.ENGLISH);
        try {
            rowMeta.getFieldIndex(fieldName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 从Row中获取字段值，类型转换
     */
    private <T> T getFieldValue(RowMeta rowMeta, Row row, DefaultField.RequireField field, T defaultValue) {
        // An absent column returns the default as is; otherwise the raw value is passed to
        // MPSUtil.convert together with the default.
        if (!havField(rowMeta, field)) {
            return defaultValue;
        }
        Object value = row.get(field.getName().toLowerCase(Locale.ENGLISH));
        return (T) MPSUtil.convert(value, defaultValue);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        // A null source gives an empty key; only startcaculate is intercepted.
        String key = op != null ? op.getOperateKey() : "";
        if (key.equals(START_CAL)) {
            beforeCalculate(e);
        }
    }

    /**
     * 开始计算前处理方法
     *
     * @param e 事件信息
     */
    protected void beforeCalculate(BeforeDoOperationEventArgs e) {
        // Checks run in order: program present, no calculation running for it, organization
        // present, log number available; any failure cancels the operation.
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ORG);
        DynamicObject plangram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), PLANPROGRAM);
        if (plangram == null) {
            // 请填写主生产计划方案。
            getView().showTipNotification(ResManager
                    .loadKDString("请填写主生产计划方案。",
                            "MpsPlanCalcWizardPlugin_1",
                            "mmc-mps-formplugin",
                            new Object[0]));
            e.setCancel(true);
        } else {
            // 校验是否已经有计划方案在计算
            Long planId = DynamicObjDataUtil.getDynamicObjectPK(plangram);
            // Checked before any log is created so that a second run cannot start for a program
            // that already has a log in status D.
            if (isExistMPSRunning(planId, plangram.getDataEntityType().getName())) {
                getView().showErrorNotification(ResManager
                        .loadKDString("该计划方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                                "MpsPlanCalcWizardPlugin_2",
                                "mmc-mps-formplugin",
                                new Object[0]));
                e.setCancel(true);
                return;
            }
            // A missing organization reaches checkOrgIsNull only for its error notification.
            if (org != null) {
                // 生成未保存的日志对象用于获取编码
                DynamicObject caculateLog = createNewLog(null);
                String number = CodeRuleServiceHelper.getNumber(MPS_PLANCACULATE_LOG,
                        caculateLog,
                        org.getPkValue().toString());
                // A blank number means no code rule produced one for the log entity and
                // organization, and the calculation does not start.
                if (StringUtils.isBlank(number)) {
                    // 主生产计划运算日志编码规则不存在
                    getView().showTipNotification(ResManager
                            .loadKDString("主生产计划运算日志编码规则不存在。",
                                    "MpsPlanCalcWizardPlugin_3",
                                    "mmc-mps-formplugin",
                                    new Object[0]));
                    e.setCancel(true);
                } else {
                    getView().showLoading(new LocaleString(ResManager
                            .loadKDString("计算准备中，请稍等。",
                                    "MpsPlanCalcWizardPlugin_4",
                                    "mmc-mps-formplugin",
                                    new Object[0])));
                    // hideLoading sits in finally so the loading mask closes even if the service
                    // call or log save throws.
                    try {
                        execMPSPlan(number);
                    } finally {
                        getView().hideLoading();
                    }
                }
            } else {
                // 组织为空
                checkOrgIsNull();
                e.setCancel(true);
            }
        }
    }

    /**
     * 主生产计划是否在计算(根据锁)
     *
     * @param planId 计划方案id
     */
    protected boolean isExistMPSRunning(Long planId, String programEntity) {
        // A null program id counts as not running and skips the lock lookup.
        if (planId == null) {
            return false;
        } else {
            Map<String, String> lockMap = MutexFactory.createDataMutex()
                    .getLockInfo(String.valueOf(planId), "mmc.mps", programEntity);
            // Running means a log for this program still in calculatestatus D, the status
            // createNewLog gives every new log.
            QFilter qFilter = new QFilter(PLANPROGRAM, "=", planId);
            qFilter.and(new QFilter("calculatestatus", "=", "D"));
            boolean isExist = QueryServiceHelper.exists(MPS_PLANCACULATE_LOG, new QFilter[]{qFilter});
            // When no running log exists but lock information is still present, the lock on the
            // program id is released so that the next run is not blocked.
            if (!isExist && lockMap != null) {
                //根据计划方案id，和实体标识，释放缓存锁
                MutexFactory.createDataMutex().release(planId.toString(), programEntity, "edit");
            }
            return isExist;
        }
    }

    /**
     * 创建编码
     *
     * @param number 编码
     * @return 计算日志
     */
    protected DynamicObject createNewLog(String number) {
        // 传递的必填项
        DynamicObject plangram = (DynamicObject) getModel().getValue(PLANPROGRAM);
        // Without a program the bare new object is returned with none of the fields below set.
        DynamicObject caculateLog = ORM.create().newDynamicObject(MPS_PLANCACULATE_LOG);
        if (plangram == null) {
            return caculateLog;
        }
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        // The generated id is stored both as the primary key and, as a string, in mrpid.
        Long id = ORM.create().genLongId(MPS_PLANCACULATE_LOG);
        caculateLog.set(ID, id);
        caculateLog.set("mrpid", id.toString());
        caculateLog.set("number", number);
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("runtype", "MPS_CALC");
        caculateLog.set("plantype", "MPS");
        caculateLog.set("clearstatus", 'A');
        caculateLog.set("status", 'C');
        caculateLog.set("enable", '1');
        caculateLog.set("plangram", plangram.getLong("id"));
        caculateLog.set("programnumber", plangram.getString("number"));
        caculateLog.set("programname", plangram.getString("name"));
        caculateLog.set(PLANDATE, getModel().getValue(PLANDATE));
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("operatmode", getView().getFormShowParameter().getFormName());
        caculateLog.set("operatmodekey", getView().getFormShowParameter().getFormId());
        // Status D is what isExistMPSRunning looks for, so once saved this log blocks further runs
        // of the same program until its status changes.
        caculateLog.set("calculatestatus", "D");
        caculateLog.set("startdate", new Date());
        caculateLog.set("ctrlstrategy", "7");
        caculateLog.set(ALLOWDATE, getModel().getValue(ALLOWDATE));
        caculateLog.set("is_single_calc", getModel().getValue("is_single_calc"));
        caculateLog.set("plangramentity", plangram.getDataEntityType().getName());

        // 同步方案标签信息
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(plangram.getLong("id"), plangram.getDataEntityType().getName(), "plantags");
        DynamicObjectCollection plantags = plan.getDynamicObjectCollection("plantags");
        DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");
        calctags.clear();
        for (DynamicObject tag : plantags) {
            DynamicObject cal = calctags.addNew();
            cal.set("fbasedataid", tag.get("fbasedataid"));
        }

        // Only a real number leads to a saved log; the preview built by beforeCalculate with null
        // skips the scope and the save.
        if (number != null) {
            // 填充计算范围分录
            fillCalcScopeEntry(caculateLog);
            // save数据
            ORM.create().save(caculateLog);
            // 清除incache缓存
            BaseDataServiceHelper.clearCache(caculateLog);
        }

        return caculateLog;
    }

    /**
     * 执行MPS计划保存日志
     *
     * @param number 编号
     */
    protected void execMPSPlan(String number) {
        DynamicObject caculateLog = createNewLog(number);
        // The saved log's id is what the service receives to locate the run.
        Long ctxId = caculateLog.getLong(ID);
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        //调用服务计算
        Long logId = DispatchServiceHelper.invokeBizService("mpscmm",
                "msplan",
                "IMRPCalcRuntimeService",
                "startCalc",
                new Object[]{ctxId, null, org.getLong("id"), org.getString("name"),
                        getView().getFormShowParameter().getFormId(),
                        getView().getFormShowParameter().getFormName(), MPS_PLANCACULATE_LOG});
        // The organization and program are cached only after the service call returns, for
        // afterCreateNewData to restore next time; an empty program is cached as "".
        DynamicObject plangram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), PLANPROGRAM);
        MpsPlanCalcSessionCache.putCache(ORG,
                org == null ? "" : org.getString(ID));
        MpsPlanCalcSessionCache.putCache(PLANPROGRAM,
                plangram == null ? "" : plangram.getString(ID));
        // The id returned by the service is the one used to open the log form.
        showLogForm(logId);
    }

    /**
     * 填充计算日志的计算范围分录
     * 选料页签 ENTRY_ENTITY_M 有数据时按物料生成计算范围(选择类型M)，
     * 否则从选单页签 ENTRY_ENTITY 生成单据计算范围(选择类型B)
     *
     * @param caculateLog 计算日志
     */
    protected void fillCalcScopeEntry(DynamicObject caculateLog) {
        // Existing scope rows are cleared so the scope reflects only the current grids.
        DynamicObjectCollection scopeEntries = caculateLog.getDynamicObjectCollection(CALCSCOPE_ENTRY);
        scopeEntries.clear();

        // 优先检查选料页签是否有数据
        DynamicObjectCollection materialEntries = getModel().getEntryEntity(ENTRY_ENTITY_M);
        // The material tab wins whenever it has rows. Example: 2 material rows and 5 bill rows
        // give only 2 scope rows of type M; the bill rows are ignored.
        if (materialEntries != null && !materialEntries.isEmpty()) {
            // 选料模式：按物料创建计算范围
            for (DynamicObject entry : materialEntries) {
                DynamicObject material = entry.getDynamicObject(ENTRYMATERIAL_M);
                // Rows without a material produce no scope row in either mode.
                if (material == null) {
                    continue;
                }

                DynamicObject scopeRow = scopeEntries.addNew();
                scopeRow.set(CALCSCOPE_SELTYPE, SELTYPE_MATERIAL);
                scopeRow.set(CALCSCOPE_MATERIAL, material.getLong("id"));
            }
        } else {
            // 选单模式：从选单页签创建bill计算范围（含对应的物料和源单信息）
            DynamicObjectCollection billEntries = getModel().getEntryEntity(ENTRY_ENTITY);
            if (billEntries != null && !billEntries.isEmpty()) {
                for (DynamicObject entry : billEntries) {
                    DynamicObject material = entry.getDynamicObject(ENTRYMATERIAL);
                    if (material == null) {
                        continue;
                    }

                    DynamicObject bom = entry.getDynamicObject(BOM);

                    DynamicObject scopeRow = scopeEntries.addNew();
                    scopeRow.set(CALCSCOPE_SELTYPE, SELTYPE_BILL);
                    scopeRow.set(CALCSCOPE_MATERIAL, material.getLong("id"));
                    // A bill row without a BOM still produces a scope row with a null BOM.
                    scopeRow.set(CALCSCOPE_BOM, bom != null ? bom.getLong("id") : null);
                    scopeRow.set(CALCSCOPE_SOURCEBILLID, entry.getLong(BILLID));
                    scopeRow.set(CALCSCOPE_SOURCEBILLENTRYID, entry.getLong(BILLENTRYID));
                    scopeRow.set(CALCSCOPE_BILLENTRYKEY, entry.getString(BILLENTRYKEY));

                    DynamicObject billType = entry.getDynamicObject(ENTRYBILLTYPE);
                    // A missing bill type also leaves a null in the scope row rather than skipping
                    // it.
                    scopeRow.set(CALCSCOPE_BILLTYPE, billType != null ? billType.getLong("id") : null);
                }
            }
        }
    }

    /**
     * 通过id显示单据视图，计划计算日志
     *
     * @param id id
     */
    protected void showLogForm(long id) {
        // Opens the log in edit status in a new main tab; the id is set both as the primary key
        // and as a custom parameter.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(MPS_PLANCACULATE_LOG);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam(ID, id);
        getView().showForm(formShowParameter);
    }
}
