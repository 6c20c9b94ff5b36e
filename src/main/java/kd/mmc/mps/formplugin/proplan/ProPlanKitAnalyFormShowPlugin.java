/*
 * Runs a kitting analysis from the schedule-plan list. A settings action opens the
 * mps_proplankitset dialog. The kittinganalysis action checks the licence and a usable
 * analysis-condition template, sends the selected schedule plans to the mrp IRunCPSService and
 * then opens a progress form. The page cache keys kittinganalysiscon and kitorg carry the chosen
 * template id and production org between the settings dialog, the pre-operation check and the run.
 * beforeDoOperation must run first, because checkHasKitTpl fills the cache that
 * getKittingCaculateLogId and getPlanproDynamicObject read later. When the progress form closes,
 * closedCallBack reports the returned calculation status and may open the calculation log.
 */
package kd.mmc.mps.formplugin.proplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.kitting.util.GenDynamicObjectForKiting;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Apart from the logger it has no fields, so all state between form events lives in the page
 * cache.
 */
public class ProPlanKitAnalyFormShowPlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(ProPlanKitAnalyFormShowPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // A null source gives an empty key, which matches no branch, so the operation then goes
        // ahead without these checks.
        String opKey = op != null ? op.getOperateKey() : "";
        if ("kittinganalysis".equals(opKey)) {
            // Both checks are evaluated before they are combined, so when neither passes the user
            // sees both error notifications, not only the first.
            boolean hasLisense = this.checkCPSLisense();
            boolean hasKitTpl = this.checkHasKitTpl();
            if (!(hasLisense && hasKitTpl)) {
                // Cancelling here means afterDoOperation never sees a successful kittinganalysis,
                // so no calculation starts.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Both branches require a successful operation result; a failed operation does nothing
        // here.
        if ("proplankitanalyset".equals(opKey) && args.getOperationResult().isSuccess()) {
            this.showKitSetForm();
        } else if ("kittinganalysis".equals(opKey) && args.getOperationResult().isSuccess()) {
            DynamicObjectCollection proPlanPriority = getProPlanPriority();
            // getProPlanPriority has already shown the reason (no selection or a zero quantity),
            // so returning quietly is enough.
            if (proPlanPriority == null || proPlanPriority.size() == 0) {
                return;
            }
            String entity = "mps_schedulplan_s";
            Long logId = this.getKittingCaculateLogId(proPlanPriority, entity);
            // 0 comes back both when no strategy could be found and when the service call threw;
            // in each case an error notification was already shown.
            if (null == logId || logId == 0) {
                return;// 不打开运算进度界面
            }
            showKitAnalyForm(logId);
        }
    }

    /**
     * Opens the modal settings form. It preselects the production org from the user's latest
     * parameter set. It then preselects a condition template: the one stored for that org in
     * mps_proplankitset, otherwise the newest default template for the org with status C and
     * enabled. The chosen template id is also written to the page cache, so a later run still
     * works if the dialog closes without returning a Map.
     */
    private void showKitSetForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mps_proplankitset");// 页面Id
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap(2);
        DynamicObject dynamicObject = getParamSetDym();
        // Without a parameter set orgId stays 0, and the lookups below then search for org 0.
        long orgId = 0;
        if (dynamicObject != null) {
            orgId = dynamicObject.getLong("produceorg_id");
            this.getPageCache().put("kitorg", String.valueOf(orgId));
        }
        DynamicObject kitSet = QueryServiceHelper.queryOne("mps_proplankitset", "kittinganalysiscon_id", new QFilter[]{new QFilter("org_id", "=", orgId)});
        if (kitSet != null) {
            Object kittinganalysiscon_id = kitSet.get("kittinganalysiscon_id");
            QFilter qFilter = new QFilter("id", "=", kittinganalysiscon_id);
            qFilter.and("status", "=", "C");
            qFilter.and("enable", "=", "1");
            DynamicObject kitDym = QueryServiceHelper.queryOne("mpdm_kittinganalysiscon", "id", new QFilter[]{qFilter});
            // A stored template that is no longer status C and enabled stops here, before the form
            // opens.
            if (kitDym == null) {
                String resMsg = ResManager.loadKDString("齐套分析条件数据有误，请重新设置。", "ProPlanKitAnalyFormShowPlugin_9",
                        "mmc-mps-formplugin", new Object[0]);
                this.getView().showErrorNotification(resMsg);
                return;
            }
            params.put("kittinganalysiscon", String.valueOf(kitSet.get("kittinganalysiscon_id")));
            this.getPageCache().put("kittinganalysiscon", String.valueOf(kitSet.get("kittinganalysiscon_id")));
        } else {
            QFilter qFilter = new QFilter("org_id", "=", orgId);
            qFilter.and("isdefault", "=", "1");
            qFilter.and("status", "=", "C");
            qFilter.and("enable", "=", "1");
            String fields = "id";
            // Sorting by audittime desc makes the first row the most recently audited default
            // template.
            DynamicObjectCollection kitDym = QueryServiceHelper.query("mpdm_kittinganalysiscon", fields, new QFilter[]{qFilter}, "audittime desc");
            // If no default exists, the form opens without a preselected template and the cached
            // template id is left as it was.
            if (kitDym != null && kitDym.size() > 0) {
                params.put("kittinganalysiscon", String.valueOf(kitDym.get(0).get("id")));
                this.getPageCache().put("kittinganalysiscon", String.valueOf(kitDym.get(0).get("id")));
            }
        }
        params.put("org", orgId);
        fsp.setCustomParams(params);
        // The action id kitAnalySet routes the dialog's return data to the first branch of
        // closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this, "kitAnalySet"));
        this.getView().showForm(fsp);
    }

    /**
     * Returns the most recently modified mps_proplanparamset row created by the current user, or
     * null when the user has none; only id and produceorg_id are fetched.
     */
    private DynamicObject getParamSetDym() {
        RequestContext context = RequestContext.get();
        long currUserId = context.getCurrUserId();
        QFilter qFilter = new QFilter("creator_id", "=", currUserId);
        String fields = "id,produceorg_id";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
                "mps_proplanparamset", fields, new QFilter[]{qFilter}, "modifytime desc");
        DynamicObject dynamicObject = null;
        if (dynamicObjectCollection.size() > 0) {
            dynamicObject = dynamicObjectCollection.get(0);
        }
        return dynamicObject;
    }

    /**
     * Opens the modal progress form for the given log id; its close is handled under
     * progressbarap. The deleterow and analysiscondition controls are disabled once the run
     * starts, and nothing in this plugin enables them again.
     */
    private void showKitAnalyForm(Long logId) {
        // showForm
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "mpdm_kittinganalyz");
        para.put("opKey", "opKey");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setCustomParam("logId", logId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
        this.getView().setEnable(false, "deleterow", "analysiscondition");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A Map returned by the settings dialog overwrites both cache keys; a missing key becomes
        // the text "null", which getPlanproDynamicObject rejects for the org.
        if (StringUtils.equals(actionId, "kitAnalySet")) {
            if ((returnData instanceof Map)) {
                Map returnMap = (Map) returnData;
                Object org = returnMap.get("org");
                Object kittinganalysiscon = returnMap.get("kittinganalysiscon");
                this.getPageCache().put("kitorg", String.valueOf(org));
                this.getPageCache().put("kittinganalysiscon", String.valueOf(kittinganalysiscon));
            }
        } else if (StringUtils.equals(actionId, "progressbarap")) {
            if (returnData != null) {
                // The cast expects the progress form to return a Map carrying calculatestatus and
                // number.
                Map<String, Object> calRes = (Map<String, Object>) returnData;
                this.writeBackData(calRes);
            }
        }
    }

    /**
     * Reports the outcome of one calculation run. The log record is looked up by run number in
     * mrp_caculate_log before the status is examined, so a failed or stopped run can open its log.
     */
    private void writeBackData(Map<String, Object> calRes) {
        logger.info("calRes:" + calRes.toString());
        // Concatenating with "" turns a missing status into "null", which matches none of A, B or
        // C, so no message is shown.
        String caculateLogStatus = calRes.get("calculatestatus") + "";
        String caculNum = calRes.get("number") + "";
        Long logId = BusinessDataServiceHelper.loadSingle("mrp_caculate_log", new QFilter("number", "=", calRes.get("number")).toArray()).getLong("id");
        if ("A".equalsIgnoreCase(caculateLogStatus)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("计算完成，本次计划运算号：{0}。",
                            "ProPlanKitAnalyFormShowPlugin_1",
                            "mmc-mps-formplugin", new Object[]{caculNum}));
        } else if ("B".equalsIgnoreCase(caculateLogStatus)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("计算失败，请前往运算日志检查失败原因，本次计划运算号：{0}。",
                            "ProPlanKitAnalyFormShowPlugin_2",
                            "mmc-mps-formplugin", new Object[]{caculNum}));
            // Status B opens the log record read-only in a new main tab so the user can see why
            // the run failed.
            this.openOtherView("mrp_caculate_log", logId);
        } else if ("C".equalsIgnoreCase(caculateLogStatus)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("计算已被手工终止，本次计划运算号：{0}。",
                            "ProPlanKitAnalyFormShowPlugin_3",
                            "mmc-mps-formplugin", new Object[]{caculNum}));
            // Status C means a manual stop; the log is opened the same way.
            this.openOtherView("mrp_caculate_log", logId);
        }
    }

    /**
     * Opens the existing record of formId with primary key pkId, view-only, in a new main tab.
     */
    private void openOtherView(String formId, Object pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * Checks the PRO_MMC_MRPAP perform group licence; isCheck shows the error when it is missing.
     */
    private boolean checkCPSLisense() {
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_MMC_MRPAP");
        return isCheck(checkResult);
    }

    /**
     * Returns the licence flag and shows an error notification when the flag is false.
     */
    private boolean isCheck(LicenseCheckResult checkResult) {
        if (!checkResult.getHasLicense()) {
            String resMsg = ResManager.loadKDString("当前用户未购买“高级计划”特性。", "ProPlanKitAnalyFormShowPlugin_4",
                    "mmc-mps-formplugin", new Object[0]);
            this.getView().showErrorNotification(resMsg);
            return false;
        }
        return true;
    }

    /**
     * Makes sure a usable condition template id is in the page cache. With none cached, it
     * resolves one the same way showKitSetForm does (the org's stored template first, then the
     * newest default) and caches it together with the org. A cached template, or a stored one just
     * cached, is checked to be still status C and enabled. It returns false after showing an error.
     */
    private boolean checkHasKitTpl() {
        String kittinganalysiscon = this.getPageCache().get("kittinganalysiscon");
        if (StringUtils.isEmpty(kittinganalysiscon)) {
            DynamicObject dynamicObject = getParamSetDym();
            long orgId = 0;
            if (dynamicObject != null) {
                orgId = dynamicObject.getLong("produceorg_id");
            }
            DynamicObject kitSet = QueryServiceHelper.queryOne("mps_proplankitset", "kittinganalysiscon_id", new QFilter[]{new QFilter("org_id", "=", orgId)});
            if (kitSet != null) {
                // The stored template is cached, then checked for status C and enabled as a cached
                // one is.
                this.getPageCache().put("kittinganalysiscon", String.valueOf(kitSet.get("kittinganalysiscon_id")));
                this.getPageCache().put("kitorg", String.valueOf(orgId));
                return this.checkHasKitTpl();
            } else {
                QFilter qFilter = new QFilter("org_id", "=", orgId);
                qFilter.and("isdefault", "=", "1");
                qFilter.and("status", "=", "C");
                qFilter.and("enable", "=", "1");
                String fields = "id";
                DynamicObjectCollection kitDym = QueryServiceHelper.query("mpdm_kittinganalysiscon", fields, new QFilter[]{qFilter}, "audittime desc");
                // This check fails when the org has neither a stored template nor a default
                // template.
                if (kitDym == null || kitDym.size() <= 0) {
                    String resMsg = ResManager.loadKDString("未设置齐套分析条件模板。", "ProPlanKitAnalyFormShowPlugin_5",
                            "mmc-mps-formplugin", new Object[0]);
                    this.getView().showErrorNotification(resMsg);
                    return false;
                }
                this.getPageCache().put("kittinganalysiscon", String.valueOf(kitDym.get(0).get("id")));
                this.getPageCache().put("kitorg", String.valueOf(orgId));
            }
        } else {
            QFilter qFilter = new QFilter("status", "=", "C");
            qFilter.and("enable", "=", "1");
            // The cached id was stored as text, so it is parsed back to a long for the filter.
            qFilter.and("id", "=", Long.parseLong(kittinganalysiscon));
            DynamicObject kittingAnalysisConDym = QueryServiceHelper.queryOne("mpdm_kittinganalysiscon", "id", new QFilter[]{qFilter});
            if (kittingAnalysisConDym == null) {
                String resMsg = ResManager.loadKDString("齐套分析条件数据有误，请重新设置。", "ProPlanKitAnalyFormShowPlugin_9",
                        "mmc-mps-formplugin", new Object[0]);
                this.getView().showErrorNotification(resMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the selected entry rows and rejects the whole selection if any row has a null or
     * zero scheduleqty. It then reloads the matching mps_schedulplan_s records ordered by schedule
     * date, start time and creation time. That order becomes the priority sequence in getIdsList.
     */
    private DynamicObjectCollection getProPlanPriority() {
        int[] rows = getRows();
        if (rows == null || rows.length == 0) {
            String resMsg = ResManager.loadKDString("请选择需要参与齐套运算的数据。", "ProPlanKitAnalyFormShowPlugin_8",
                    "mmc-mps-formplugin", new Object[0]);
            this.getView().showErrorNotification(resMsg);
            return null;
        }
        List<String> billnos = new ArrayList(rows.length);
        List<String> errBillNos = new ArrayList<>(rows.length);
        for (int rowKey : rows) {
            DynamicObject entryentity = getModel().getEntryRowEntity("entryentity", rowKey);
            String billno = entryentity.getString("billno");
            BigDecimal qty = entryentity.getBigDecimal("scheduleqty");
            if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
                errBillNos.add(billno);
            }
            billnos.add(billno);
        }
        if (errBillNos.size() > 0) {
            // All offending bill numbers go into one message; for example, rows A and B give "A；B"
            // with a full-width separator.
            String err = String.join("；", errBillNos);
            String resMsg = ResManager.loadKDString("排产计划（编号：{0}）排产数量需大于0，无法参与齐套运算。", "ProPlanKitAnalyFormShowPlugin_10",
                    "mmc-mps-formplugin", new Object[]{err});
            this.getView().showErrorNotification(resMsg);
            return null;
        }
        // Plans are matched by bill number, so the query returns one result per stored plan with
        // that number, not one per selected row.
        QFilter qFilter = new QFilter("billno", "in", billnos);
        String fields = "id,scheduledate,starttime,createtime";
        return QueryServiceHelper.query("mps_schedulplan_s", fields, new QFilter[]{qFilter}, "scheduledate asc,starttime asc,createtime asc");
    }

    /**
     * Returns the selected row indexes of entryentity; Objects.requireNonNull throws
     * NullPointerException when the grid or its state is absent.
     */
    private int[] getRows() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        return Objects.requireNonNull(entryGS).getSelectedRows();
    }

    /**
     * Prepares and starts the kitting calculation and returns the calculation log id. It returns 0
     * when no strategy is available or when the service call throws. Before the call, every
     * strategy entry whose demand source is mps_schedulplan_s is marked to take part in the run.
     */
    private Long getKittingCaculateLogId(DynamicObjectCollection priority, String entity) {
        String kittingAnalysisCon = this.getPageCache().get("kittinganalysiscon");// 齐套分析条件模板id
        // The template id comes from the cache filled by checkHasKitTpl or the settings dialog;
        // the full object is loaded because its entries feed getUpdateParamsMap.
        DynamicObject kittingAnalysisConDym = BusinessDataServiceHelper.loadSingle(kittingAnalysisCon, "mpdm_kittinganalysiscon");
        Long logId = 0L;
        DynamicObject planproDynamicObject = getPlanproDynamicObject();
        if (planproDynamicObject == null) {
            return logId;
        }
        DynamicObjectCollection demandEntry = planproDynamicObject.getDynamicObjectCollection("entryentity");
        boolean isSave = false;
        // Only entries with demand source mps_schedulplan_s are touched; isSave records whether
        // any flag was actually switched on.
        for (DynamicObject col : demandEntry) {
            String entryNum = col.getString("entrydemandsrc_id");
            if (StringUtils.equals(entryNum, "mps_schedulplan_s")) {
                boolean isJoinCacaul = col.getBoolean("entryismrpoperat");
                if (!isJoinCacaul) {
                    col.set("entryismrpoperat", Boolean.TRUE);
                    isSave = true;
                }
            }
        }
        if (isSave) {
            // The strategy is saved only when a flag changed, and always before the service call
            // that reads it by id.
            SaveServiceHelper.save(new DynamicObject[]{planproDynamicObject});
        }
        Long planproId = planproDynamicObject.getLong("id");// 计划策略id
        // The priority triples follow the order returned by getProPlanPriority.
        List<Long[]> ids = getIdsList(priority);
        Map<String, Object> updateParamsMap = getUpdateParamsMap(kittingAnalysisConDym, planproId);
        logger.info("pcys:   planproId:{},idEntryidValues:{},updateParamsMap:{}", planproId, ids, updateParamsMap);
        try {
            // The service receives the strategy id, the source entity, the [plan id, 0, priority]
            // triples, the parameter map built from the template, and false; its result is cast to
            // Long.
            logId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPSUpdate", new Object[]{
                    planproId, entity, ids, updateParamsMap, false
            });
        } catch (Exception e) {
            String msg = ResManager.loadKDString("齐套计算失败：{0}", "ProPlanKitAnalyFormShowPlugin_6",
                    "mmc-mps-formplugin", new Object[]{e.getMessage()});
            // Any exception is shown with its message and logId stays 0, so afterDoOperation does
            // not open the progress form.
            getView().showErrorNotification(msg);
        }
        return logId;
    }

    /**
     * Finds the kitting strategy for the cached org: created by that org, number YS_POM_QTFX-001,
     * status C, enabled and the manufacturing-order default. If none exists, it builds a stock
     * supply policy and a strategy for the org through GenDynamicObjectForKiting. It returns null
     * after an error when the org is missing or 0.
     */
    private DynamicObject getPlanproDynamicObject() {
        String kitorg = this.getPageCache().get("kitorg");
        // The text "null" is what String.valueOf writes when the settings dialog returned no org.
        if (StringUtils.isEmpty(kitorg) || StringUtils.equals(kitorg, "null")) {
            String resMsg = ResManager.loadKDString("请先在向导界面设置生产组织。", "ProPlanKitAnalyFormShowPlugin_0",
                    "mmc-mps-formplugin", new Object[0]);
            this.getView().showErrorNotification(resMsg);
            return null;
        }
        Long orgId = Long.parseLong(kitorg);// 获取生产组织id
        // Org 0 is what showKitSetForm and checkHasKitTpl cache when the user has no parameter
        // set.
        if (orgId == 0) {
            String resMsg = ResManager.loadKDString("请先录入生产组织。", "ProPlanKitAnalyFormShowPlugin_7",
                    "mmc-mps-formplugin", new Object[0]);
            this.getView().showErrorNotification(resMsg);
            return null;
        }
        List<QFilter> qfilters = new ArrayList(4);
        qfilters.add(new QFilter("createorg.id", "=", orgId));// 创建组织就是生产组织
        qfilters.add(new QFilter("number", "=", "YS_POM_QTFX-001"));
        qfilters.add(new QFilter("status", "=", "C"));// 已审核状态
        qfilters.add(new QFilter("enable", "=", "1"));// 启用
        qfilters.add(new QFilter("mftorderdefault", "=", "1"));// 制造订单默认
        // 查询齐套策略是否存在
        DynamicObject planproDynamicObject = BusinessDataServiceHelper.loadSingle("mrp_cps_planpro", qfilters.toArray(new QFilter[0]));
        if (planproDynamicObject == null) {
            DynamicObject stockSupplyPolicyDyn = GenDynamicObjectForKiting.genStockSupplyPolicyDyn(orgId);// 创建库存供应策略
            planproDynamicObject = GenDynamicObjectForKiting.genCpsPlanProDyn(orgId, stockSupplyPolicyDyn);// 创建齐套策略
        }
        return planproDynamicObject;
    }

    /**
     * [排产计划（计划）id,分录行id,运算优先级]
     */
    private List<Long[]> getIdsList(DynamicObjectCollection dyncols) {
        // Builds [plan id, 0, priority] triples, with priority starting at 1 in list order. For
        // three plans sorted p1, p2, p3 the result is [p1,0,1], [p2,0,2], [p3,0,3]. The entry id
        // is always 0.
        List<Long[]> idEntryidValues = new ArrayList<>(dyncols.size());
        int priority = 1;
        for (DynamicObject entryentity : dyncols) {
            idEntryidValues.add(new Long[]{entryentity.getLong("id"), 0L, Long.parseLong(priority + "")});
            priority++;
        }
        return idEntryidValues;
    }

    /**
     * Copies the template's switches and modes into the flat map the service takes. It adds the
     * supply-scope entries and the per-org stock strategy entries built by the helpers below.
     */
    private Map<String, Object> getUpdateParamsMap(DynamicObject kittingAnalysisCon, Long planproId) {
        Map<String, Object> updateParamsMap = new HashMap<>(10);
        updateParamsMap.put("cpstype", kittingAnalysisCon.getString("cpstype"));
        updateParamsMap.put("isyield", kittingAnalysisCon.getBoolean("isyield"));// 计划投产量
        updateParamsMap.put("islossrate", kittingAnalysisCon.getBoolean("islossrate"));// 计划损耗量
        updateParamsMap.put("islet", kittingAnalysisCon.getBoolean("islet"));// 让位
        updateParamsMap.put("iskeypart", kittingAnalysisCon.getBoolean("iskeypart"));// 关键部件
        updateParamsMap.put("isreserve", kittingAnalysisCon.getBoolean("isreserve"));// 现存量预留
        updateParamsMap.put("releasemode", kittingAnalysisCon.getString("releasemode"));// 预留方式
        updateParamsMap.put("resultreserve", kittingAnalysisCon.getString("resultreserve"));// 预留结果
        updateParamsMap.put("scentryentity", genScentryentityMap(kittingAnalysisCon));
        updateParamsMap.put("orgentryentity", genOrgEntryentityMapList(kittingAnalysisCon, planproId));
        return updateParamsMap;
    }

    /**
     * Builds one map per supplyscopeentry, putting datasourceid under resourceregisters and
     * kittingoperation under entryisscmrpoperat; an empty entry list gives an empty list.
     */
    private List<Map<String, Object>> genScentryentityMap(DynamicObject kittinganalysisDyn) {
        List<Map<String, Object>> scentryentityMapList = new ArrayList<>();
        DynamicObjectCollection supplyscopeentries = kittinganalysisDyn.getDynamicObjectCollection("supplyscopeentry");
        Map<String, Object> scentryentityMap;
        for (DynamicObject supplyscopeentry : supplyscopeentries) {
            scentryentityMap = new HashMap<>(4);
            scentryentityMap.put("resourceregisters", supplyscopeentry.getLong("datasourceid"));// 资源寄存器
            scentryentityMap.put("entryisscmrpoperat", supplyscopeentry.getBoolean("kittingoperation"));// 齐套运算
            scentryentityMapList.add(scentryentityMap);
        }
        return scentryentityMapList;
    }

    /**
     * Reloads the strategy by id. For each org entry that has a stock supply policy, it pairs the
     * entry id with that policy filtered by the template. Entries whose policy id is 0 are skipped
     * entirely, so their half-built map is dropped.
     */
    private List<Map<String, Object>> genOrgEntryentityMapList(DynamicObject kittinganalysisDyn, Long planproId) {
        List<Map<String, Object>> orgEntryentityMapList = new ArrayList<>();
        DynamicObject planproDynamicObject = BusinessDataServiceHelper.loadSingle(planproId, "mrp_cps_planpro");
        DynamicObjectCollection orgentryentities = planproDynamicObject.getDynamicObjectCollection("orgentryentity");
        // All referenced policies are loaded in one batch before the loop instead of one query per
        // entry.
        Map<Long, DynamicObject> idAndInvstrategyMap = getIdAndInvstrategyMapList(orgentryentities);
        for (DynamicObject orgentryentity : orgentryentities) {
            Map<String, Object> orgEntryentityMap = new HashMap<>();
            orgEntryentityMap.put("id", orgentryentity.getLong("id"));
            Long entryinvstrategyId = orgentryentity.getLong("entryinvstrategy.id");
            if (entryinvstrategyId == 0) {
                continue;
            }
            orgEntryentityMap.put("entryinvstrategy", getEntryInvstrategyMap(kittinganalysisDyn, idAndInvstrategyMap.get(entryinvstrategyId)));
            orgEntryentityMapList.add(orgEntryentityMap);
        }
        return orgEntryentityMapList;
    }

    /**
     * Loads every distinct stock supply policy referenced by the org entries and re-keys the
     * result by Long. Each key goes through toString and parseLong, so the later lookup by getLong
     * matches whatever key type loadFromCache returns.
     */
    private Map<Long, DynamicObject> getIdAndInvstrategyMapList(DynamicObjectCollection orgentryentities) {
        Map<Long, DynamicObject> idAndInvstrategyMap = new HashMap<>(16);
        Set<Long> invstrategyIds = new HashSet<>(orgentryentities.size());
        for (DynamicObject orgentryentity : orgentryentities) {
            // The set drops duplicate ids when several org entries share one policy; an empty
            // reference adds 0 as well.
            invstrategyIds.add(orgentryentity.getLong("entryinvstrategy.id"));
        }
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("mrp_stocksupply_policy", new QFilter("id", "in", invstrategyIds).toArray());
        for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
            idAndInvstrategyMap.put(Long.parseLong(entry.getKey().toString()), entry.getValue());
        }
        return idAndInvstrategyMap;
    }

    /**
     * Combines three lists for one policy: its filtered inventory-status rows, its filtered
     * inventory-type rows, and the template's stock scope, which does not depend on the policy.
     */
    private static Map<String, Object> getEntryInvstrategyMap(DynamicObject kittinganalysisDyn, DynamicObject dynamicObject) {
        Map<String, Object> entryInvstrategyMap = new HashMap<>();
        entryInvstrategyMap.put("entryentity2", getEntryentity2MapList(kittinganalysisDyn, dynamicObject));
        entryInvstrategyMap.put("stockstypeentity", getStocksTypeEntityMapList(kittinganalysisDyn, dynamicObject));
        entryInvstrategyMap.put("stocksetupentry", getStockSetupEntryMapList(kittinganalysisDyn));
        return entryInvstrategyMap;
    }

    /**
     * Keeps only the policy's entryentity2 rows whose stocktype1 is among the template's invstatus
     * values. For example, template statuses {5,7} and rows with 5, 6 and 7 keep the rows for 5
     * and 7, each as its row id plus status id.
     */
    private static List<Map<String, Object>> getEntryentity2MapList(DynamicObject kittinganalysisDyn, DynamicObject dynamicObject) {
        List<Map<String, Object>> entryentity2MapList = new ArrayList<>();
        Set<Long> invStatusIds = new HashSet<>();
        DynamicObjectCollection invStatusCollections = kittinganalysisDyn.getDynamicObjectCollection("invstatus");
        for (DynamicObject invStatus : invStatusCollections) {
            invStatusIds.add(invStatus.getLong("fbasedataid_id"));
        }
        DynamicObjectCollection entryentity2Collection = dynamicObject.getDynamicObjectCollection("entryentity2");
        for (DynamicObject entryentity : entryentity2Collection) {
            Long invstatusId = entryentity.getLong("stocktype1.id");
            if (invStatusIds.contains(invstatusId)) {
                Map<String, Object> entryentity2Map = new HashMap<>();
                entryentity2Map.put("id", entryentity.getLong("id"));
                entryentity2Map.put("stocktype1", invstatusId);
                entryentity2MapList.add(entryentity2Map);
            }
        }
        return entryentity2MapList;
    }

    /**
     * Filters the same way as getEntryentity2MapList, but matches the policy's stockstypeentity
     * rows by stocktype against the template's invtype values.
     */
    private static List<Map<String, Object>> getStocksTypeEntityMapList(DynamicObject kittinganalysisDyn, DynamicObject dynamicObject) {
        List<Map<String, Object>> stocksTypeEntityMapList = new ArrayList<>();
        Set<Long> invTypeIds = new HashSet<>();
        DynamicObjectCollection invTypeCollections = kittinganalysisDyn.getDynamicObjectCollection("invtype");
        for (DynamicObject invType : invTypeCollections) {
            invTypeIds.add(invType.getLong("fbasedataid_id"));
        }
        DynamicObjectCollection stockstypeentityCollection = dynamicObject.getDynamicObjectCollection("stockstypeentity");
        for (DynamicObject stockstypeentity : stockstypeentityCollection) {
            Long invTypeId = stockstypeentity.getLong("stocktype.id");
            if (invTypeIds.contains(invTypeId)) {
                Map<String, Object> stocksTypeEntityMap = new HashMap<>();
                stocksTypeEntityMap.put("id", stockstypeentity.getLong("id"));
                stocksTypeEntityMap.put("stocktype", invTypeId);
                stocksTypeEntityMapList.add(stocksTypeEntityMap);
            }
        }
        return stocksTypeEntityMapList;
    }

    /**
     * Builds one map per invscopeentity row: the inventory org, warehouse and location ids plus
     * the integer priority, under the service's stockorg, stocknumber, stockindex and
     * supplypriority keys.
     */
    private static List<Map<String, Object>> getStockSetupEntryMapList(DynamicObject kittinganalysisDyn) {
        List<Map<String, Object>> stockSetupEntryMapList = new ArrayList<>();
        DynamicObjectCollection invscopeentityCollection = kittinganalysisDyn.getDynamicObjectCollection("invscopeentity");
        for (DynamicObject invscopeentity : invscopeentityCollection) {
            Map<String, Object> stockSetupEntryMap = new HashMap<>();
            stockSetupEntryMap.put("stockorg", invscopeentity.getLong("inventoryorg.id"));
            stockSetupEntryMap.put("stocknumber", invscopeentity.getLong("warehouse.id"));
            stockSetupEntryMap.put("stockindex", invscopeentity.getLong("location.id"));
            stockSetupEntryMap.put("supplypriority", invscopeentity.getInt("priority"));
            stockSetupEntryMapList.add(stockSetupEntryMap);
        }
        return stockSetupEntryMapList;
    }

}
