/*
 * Runs an order check or a product check on the selected list rows as a background job and reports
 * the job's outcome. The two kinds differ only in the keys held by a CheckConfig, found by
 * operation key or hyperlink field name. A check operation first passes beforeDoOperation, which
 * validates the selection, the org filter and the default run plan's scheme, shows a confirmation
 * and cancels the operation. A Yes answer re-invokes the operation with the "afterconfirm"
 * variable, so the second pass goes through and afterDoOperation dispatches a realtime job holding
 * the selected ids. When the job form closes, closedCallBack parses the task result and shows its
 * message. Separately, clicking a check-detail hyperlink opens the linked check detail bill in a
 * modal view.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <功能描述>调度检查
 */
public class OrderCheckJobListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(OrderCheckJobListPlugin.class);
    /**
     * Resource project name passed to ResManager.loadKDString for every localized message.
     */
    private static final String APPPARAM = "mmc-mps-formplugin";
    /**
     * Control key of the bill list whose selection supplies the ids to check and which is
     * refreshed after a successful job.
     */
    private final String billListAp = "billlistap";

    /**
     * 检查配置：按钮、超链接字段、检查方案字段等可变部分
     */
    private static class CheckConfig {
        final String btnKey;
        final String hyperlinkField;
        final String runPlanSchemeField;
        final String orderCheckResultField;
        final String orderAbnormalInfoField;
        final String orderCheckDetailField;
        final String orderCheckDetailIdField;
        final String orderResourceCheckField;
        final String checkType;
        final String cacheTagIdKey;

        CheckConfig(String btnKey, String hyperlinkField, String runPlanSchemeField,
                    String orderCheckResultField, String orderAbnormalInfoField, String orderCheckDetailField,
                    String orderCheckDetailIdField, String orderResourceCheckField, String checkType,
                    String cacheTagIdKey) {
            this.btnKey = btnKey;
            this.hyperlinkField = hyperlinkField;
            this.runPlanSchemeField = runPlanSchemeField;
            this.orderCheckResultField = orderCheckResultField;
            this.orderAbnormalInfoField = orderAbnormalInfoField;
            this.orderCheckDetailField = orderCheckDetailField;
            this.orderCheckDetailIdField = orderCheckDetailIdField;
            this.orderResourceCheckField = orderResourceCheckField;
            this.checkType = checkType;
            this.cacheTagIdKey = cacheTagIdKey;
        }
    }

    /**
     * The checkType value "1" travels to the job as its "checkType" parameter; its hyperlink field
     * is the column that opens check details.
     */
    private static final CheckConfig ORDER_CHECK = new CheckConfig(
            "ordercheck", "ordercheckdetail", "ordercheckscheme",
            "ordercheckresult", "orderabnormalinfo", "ordercheckdetail",
            "ordercheckdetailid", "orderresourcecheck",
            "1", "orderCheckTagId");

    private static final CheckConfig PRODUCT_CHECK = new CheckConfig(
            "productcheck", "productcheckdetail", "productcheckscheme",
            "productcheckresult", "productabnormalinfo", "productcheckdetail",
            "productcheckdetailid", "productresourcecheck",
            "2", "productCheckTagId");

    /**
     * Searched in this order by both lookups; the first match wins.
     */
    private static final CheckConfig[] ALL_CONFIGS = {ORDER_CHECK, PRODUCT_CHECK};

    /**
     * Exact, case-sensitive match against btnKey; any other operation key yields null, which lets
     * unrelated operations and callbacks pass through untouched.
     */
    private CheckConfig getConfigByBtn(String key) {
        for (CheckConfig c : ALL_CONFIGS) {
            if (c.btnKey.equals(key)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Compares ignoring case, so a field name of "OrderCheckDetail" still resolves to ORDER_CHECK.
     */
    private CheckConfig getConfigByHyperlink(String fieldName) {
        for (CheckConfig c : ALL_CONFIGS) {
            if (c.hyperlinkField.equalsIgnoreCase(fieldName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * 获取计划组织，如没有则返回0
     */
    private long getOrgIdFromFilter() {
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        Map<String, List<ControlFilter>> filtersListMap = controlFilters.getFiltersListMap();
        List<ControlFilter> orgFilters = filtersListMap.get("org.id");
        if (orgFilters == null || orgFilters.isEmpty()) {
            return 0L;
        }
        List<Object> values = orgFilters.get(0).getValue();
        if (values == null || values.isEmpty()) {
            return 0L;
        }
        return Long.parseLong(values.get(0).toString());
    }

    /**
     * 查询计划组织的订单履约运行方案，并且获取检查方案id
     */
    private Long getResourceCheckIdFromRunPlan(long orgId, String schemeField) {
        if (orgId == 0) {
            return null;
        }
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle(
                "mps_orderpoolrunplan",
                schemeField + ".id",
                new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});
        if (runPlan == null) {
            return null;
        }
        long id = runPlan.getLong(schemeField + ".id");
        // A zero id means the scheme reference is empty, so it is reported as "no scheme found".
        return id == 0 ? null : id;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();

        CheckConfig config = getConfigByBtn(operateKey);
        if (config == null) {
            return;
        }

        // The variable is set only by confirmCallBack, so its presence marks the confirmed second
        // pass, which skips all checks and the prompt.
        if (operate.getOption().containsVariable("afterconfirm")) {
            return;
        }

        BillList billList = (BillList) this.getView().getControl(billListAp);
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        // Each failed check shows a tip and cancels, so no confirmation appears.
        if (pks == null || pks.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择需要进行检查的数据行。", "OrderCheckJobListPlugin_0", APPPARAM));
            e.setCancel(true);
            return;
        }

        // 如果没有选择计划组织，报错
        long orgId = getOrgIdFromFilter();
        if (orgId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先选择计划组织。", "OrderCheckJobListPlugin_1", APPPARAM));
            e.setCancel(true);
            return;
        }

        // 如果没有查询到检查方案，报错
        Long resourceCheckId = getResourceCheckIdFromRunPlan(orgId, config.runPlanSchemeField);
        if (resourceCheckId == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "未找到符合条件的检查方案，请检查订单履约运行方案配置。", "OrderCheckJobListPlugin_2", APPPARAM));
            e.setCancel(true);
            return;
        }

        // The callback id is the button key, which confirmCallBack maps back to the same
        // CheckConfig.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(config.btnKey, this);
        this.getView().showConfirm(ResManager.loadKDString(
                "您确定要对选择的数据执行检查吗？", "OrderCheckJobListPlugin_3", APPPARAM),
               MessageBoxOptions.YesNo, listener);
        // The first pass is always cancelled here; the check runs only after the user confirms.
        e.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        CheckConfig config = getConfigByBtn(messageBoxClosedEvent.getCallBackId());
        if (config == null) {
            return;
        }
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption option = OperateOption.create();
            // Marks the re-invoked operation so beforeDoOperation lets it through.
            option.setVariableValue("afterconfirm", "true");
            // Invoking the same operation key makes afterDoOperation pick the same config.
            this.getView().invokeOperation(config.btnKey, option);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        CheckConfig config = getConfigByBtn(operateKey);
        if (config == null) {
            return;
        }
        executeCheck(config);
    }

    private void executeCheck(CheckConfig config) {
        BillList billList = (BillList) this.getView().getControl(billListAp);
        Object[] entryPks = billList.getSelectedRows().getPrimaryKeyValues();
        // Selected primary keys become a set of Long ids, so repeated keys collapse.
        Set<Long> bizIdSet = Arrays.stream(entryPks)
                .mapToLong(obj -> (Long) obj)
                .boxed()
                .collect(Collectors.toSet());

        // The org is read again from the current filter when the job is built.
        long orgId = getOrgIdFromFilter();
        createJob(bizIdSet, orgId, config);
    }

    /**
     * 查询计划组织的订单履约参数
     */
    private DynamicObject loadRunPlan(long orgId) {
        if (orgId == 0) {
            return null;
        }
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
        return BusinessDataServiceHelper.loadSingle(
                "mps_orderpoolrunplan",
                "ordercheckscheme,productcheckscheme",
                new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});
    }

    /**
     * Builds a realtime job that runs the named task class as the current user and org, with
     * params checkType, orgId and bizIds, and dispatches it through JobForm. Closing that form
     * fires closedCallBack with the button key as action id. Any exception is logged and rethrown
     * as a KDBizException with code "0".
     */
    private void createJob(Set<Long> bizIdSet, long orgId, CheckConfig config) {
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("mps");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("mps-ordercheck-task-job");
            // Each dispatch gets a fresh random job id.
            jobInfo.setId(UUID.randomUUID().toString());
            jobInfo.setTaskClassname("kd.mmc.mps.mservice.orderpool.task.OrderPoolCheckTask");

            Map<String, Object> params = new HashMap<>(8);
            params.put("checkType", config.checkType);
            params.put("orgId", orgId);
            // The ids are sent as the set's string form, e.g. "[101, 102]", in whatever order the
            // HashSet iterates.
            params.put("bizIds", bizIdSet.toString());
            jobInfo.setParams(params);

            // The action id ties the job form's close event back to this check kind.
            CloseCallBack closeCallBack = new CloseCallBack(this, config.btnKey);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString(
                    "订单检查执行", "OrderCheckJobListPlugin_5", APPPARAM));
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The user may send the job to the background or stop it.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.warn("OrderCheckJobListPlugin.createJob error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // No return data means nothing to report, e.g. when the job form closes without a result.
        if (returnData == null) {
            return;
        }

        CheckConfig config = getConfigByBtn(actionId);
        if (config == null) {
            return;
        }
        handleTaskCallBack(returnData, config);
    }

    @SuppressWarnings("unchecked")
    private void handleTaskCallBack(Object returnData, CheckConfig config) {
        try {
            if (!(returnData instanceof Map)) {
                return;
            }
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (!result.containsKey("taskinfo")) {
                return;
            }
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isBlank(taskInfoStr)) {
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (!taskInfo.isTaskEnd()) {
                return;
            }

            String data = taskInfo.getData();
            Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
            IFormView view = this.getView();
            // String.valueOf turns a missing key into "null", so an absent msgType falls to the
            // default branch and shows nothing.
            String msg = String.valueOf(dataMap.get("msg"));
            String msgType = String.valueOf(dataMap.get("msgType"));

            switch (msgType) {
                case "errorNotice":
                    view.showErrorNotification(msg);
                    break;
                case "showMess":
                    view.showMessage(msg);
                    break;
                case "successNotice":
                    Integer showTime = (Integer) dataMap.get("showTime");
                    view.showSuccessNotification(msg, showTime);
                    // Only success refreshes the list, so rows reflect the new check results.
                    BillList bl = (BillList) this.getView().getControl(billListAp);
                    bl.refresh();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.warn("OrderCheckJobListPlugin.handleTaskCallBack error", e);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        if (e == null || e.getFieldName() == null) {
            return;
        }

        CheckConfig config = getConfigByHyperlink(e.getFieldName());
        if (config == null) {
            return;
        }

        // The default handling is cancelled as soon as the field matches, even when nothing ends
        // up being opened.
        e.setCancel(true);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();
        Long bizId = (Long) currentRow.getPrimaryKeyValue();
        if (bizId == null || bizId == 0) {
            return;
        }

        // Only the id and the detail reference field are loaded, which is all the lookup needs.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(
                "mps_orderpoolmodel",
                "id," + config.orderCheckDetailIdField,
                new QFilter[]{new QFilter("id", "=", bizId)});
        if (order == null) {
            return;
        }

        DynamicObject checkDetailRef = order.getDynamicObject(config.orderCheckDetailIdField);
        // An empty reference counts as id 0 and triggers the "no detail" tip.
        long checkDetailId = checkDetailRef != null ? (Long) checkDetailRef.getPkValue() : 0L;
        if (checkDetailId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "未找到检查详情数据，请重新检查后刷新处理。",
                    "OrderCheckJobListPlugin_12", APPPARAM));
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("mps_checkdetail");
        showParameter.setPkId(checkDetailId);
        // Opened modal and read-only, with a fixed 1100 by 300 inline size.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        StyleCss style = new StyleCss();
        style.setWidth("1100");
        style.setHeight("300");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        this.getView().showForm(showParameter);
    }
}
