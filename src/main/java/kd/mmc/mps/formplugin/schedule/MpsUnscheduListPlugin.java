/*
 * Handles the toolbar operations on the unscheduled-order list: fetching data, line split (分线) and
 * scheduling (排产). beforeDoOperation dispatches on the operation key to one of three private
 * launchers. Each launcher reads the workspace's compute parameter, loads a form config that names
 * the run mode, resolves a production org, builds a calculation request and starts the remote
 * calculation, returning its log id. For split and schedule runs that log id is then polled and
 * the outcome shown to the user. Every launcher releases the plan scheme's edit mutex in a finally
 * block, whatever path it exits by.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.common.consts.MpsPlanErrors;
import kd.mmc.mps.common.util.MPSCalculateServiceUtils;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.MpsPlanCalculationRequest;

/**
 * @description : 未排产订单列表插件
 */
public class MpsUnscheduListPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(MpsUnscheduListPlugin.class);
    private static final String BILLLISTAP = "billlistap";
    private static final String MPS_UNSCHEDULEDORDERS = "mps_unscheduledorders";
    private static final String MPS = "mps";
    private static final String TOOLBARAP = "toolbarap";
    /**
     * Operation keys matched in beforeDoOperation.
     */
    private static final String GETDATA = "getdata";

    private static final String SCHEDELERPLAN = "schedelerplan";

    private static final String SETPLANGRAM = "setplangram";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate, so every operation reaching this plugin must be a
        // form operation.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // getdata starts a run but neither polls its log nor shows a result; the returned log id
        // is discarded.
        if (GETDATA.equals(operateKey)) {
            this.getModelData();
        } else if ("branch".equals(operateKey)) {
            Long logId = this.branch();
            // Only status A counts as success here. Every other value returned by pollingStatus
            // shows the failure tip that points the user to the calculation log.
            String status = MPSScheduleUtils.pollingStatus(logId);
            if (!"A".equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("分线失败，详情请查看运算日志。", "UnScheduleOrderFormPlugin_10", "mmc-mps-formplugin", new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("分线成功。", "UnScheduleOrderFormPlugin_11", "mmc-mps-formplugin", new Object[0]));
            }
        }else if (SCHEDELERPLAN.equals(operateKey)) {
            // Same flow as the branch case, but for the scheduling run mode.
            Long calno = this.calPlan();
            String status = MPSScheduleUtils.pollingStatus(calno);
            if (!"A".equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("排产失败，详情请查看运算日志。", "UnScheduleOrderFormPlugin_16", "mmc-mps-formplugin", new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("排产成功。", "UnScheduleOrderFormPlugin_17", "mmc-mps-formplugin", new Object[0]));
            }
        }
    }

    // 分线计算
    private Long branch() {
        //获取排产参数
        long paramId=SchedulePlanHelper.getWordSpaceParamId(this.getView());
        // The compute parameter supplies the plan scheme and the production org. Without it no
        // request can be built, so the user gets the no-plan-scheme error.
        DynamicObject computeParam=SchedulePlanHelper.queryComputeParam(paramId,"id,produceorg,proplansch,proplandate");
        if(computeParam==null){
            throw new KDBizException(MpsPlanErrors.noPlanScheme());
        }
        // Read before the try so that the finally block can release the mutex keyed by this scheme
        // id, even when a later step returns early or throws.
        long proplansch=computeParam.getLong("proplansch");
        try {
            // 获取运算表单配置
            FormConfig formConfig = FormMetadataCache.getFormConfig("mps_unschedubranch");
            // A missing form config returns 0 as the log id instead of throwing; the caller still
            // polls with that value.
            if (formConfig == null) {
                return 0L;
            }

            long produceorg=computeParam.getLong("produceorg");
            DynamicObject productionOrg = BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");
            if(productionOrg==null){
                throw new KDBizException(MpsPlanErrors.noOrg());
            }

            // Only the selected rows are sent; with none selected the id string is empty.
            String ids=this.getselectedDataids();
            MpsPlanCalculationRequest calculationRequest=this.buildCalculationRequest(formConfig,productionOrg,proplansch);
            // The compute parameter id is passed as a string next to the comma-joined ids; the
            // last argument is left empty.
            Long logId = MPSCalculateServiceUtils.start(calculationRequest,ids, Long.toString(paramId),"");
            return logId;
        }finally {
            // Runs on every exit, including the early return and any exception from loading or
            // starting.
            this.releaseMutex(String.valueOf(proplansch));
        }
    }
        // 排产计算
    private Long calPlan() {
        //获取排产参数
        long paramId=SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject computeParam=SchedulePlanHelper.queryComputeParam(paramId,"id,produceorg,proplansch,proplandate");
        if(computeParam==null){
            throw new KDBizException(MpsPlanErrors.noPlanScheme());
        }
        long proplansch=computeParam.getLong("proplansch");
        try {
            // 获取运算表单配置
            FormConfig formConfig = FormMetadataCache.getFormConfig("mps_scheduleplan_product");
            if (formConfig == null) {
                return 0L;
            }

            long produceorg=computeParam.getLong("produceorg");
            DynamicObject productionOrg = BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");
            if(productionOrg==null){
                throw new KDBizException(MpsPlanErrors.noOrg());
            }

            String ids=this.getselectedDataids();
            MpsPlanCalculationRequest calculationRequest=this.buildCalculationRequest(formConfig,productionOrg,proplansch);
            Long logId = MPSCalculateServiceUtils.start(calculationRequest,ids, Long.toString(paramId),"");
            return logId;
        }finally {
            this.releaseMutex(String.valueOf(proplansch));
        }
    }

    private Long getModelData(){
        //获取排产参数
        long paramId=SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject computeParam=SchedulePlanHelper.queryComputeParam(paramId,
                "id,number,produceorg,proplansch,proplandate");
        if(computeParam==null){
            throw new KDBizException(MpsPlanErrors.noPlanScheme());
        }
        long proplansch = computeParam.getLong("proplansch");
        try {
            // 获取运算表单配置
            FormConfig formConfig = FormMetadataCache.getFormConfig("mps_getunschedudata");
            if (formConfig == null) {
                return 0L;
            }

            // The org is the compute parameter's produceorg, and no selected ids are passed to the
            // run.
            long produceorg = computeParam.getLong("produceorg");
            DynamicObject productionOrg = BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");
            if(productionOrg==null){
                throw new KDBizException(MpsPlanErrors.noOrg());
            }

            MpsPlanCalculationRequest calculationRequest=this.buildCalculationRequest(formConfig,productionOrg,proplansch);
            Long logId = MPSCalculateServiceUtils.start(calculationRequest,"", Long.toString(paramId),"");
            return logId;
        }finally {
            this.releaseMutex(String.valueOf(proplansch));
        }
    }

    /**
     * Joins the selected rows' primary keys with commas and drops the trailing comma. For example,
     * keys 11 and 12 build "11,12," and return "11,12"; no selection returns an empty string.
     */
    private String getselectedDataids(){

        StringBuilder  stringBuilder = new StringBuilder();
        ListSelectedRowCollection selects = this.getSelectedRows();
        if (!selects.isEmpty()) {
            Object[] primaryKeyValues = selects.getPrimaryKeyValues();
            for (Object key: primaryKeyValues) {
                stringBuilder.append(key).append(",");
            }
        }
        if (stringBuilder.length() == 0) {
            return "";
        }
        return stringBuilder.substring(0,stringBuilder.length() - 1);
    }

    /**
     * Releases the data mutex for the edit action on mps_prodschedulplandef, keyed by the plan
     * scheme id.
     */
    private void releaseMutex(String planSchemeId) {
        MutexFactory.createDataMutex().release(planSchemeId, "mps_prodschedulplandef", "edit");
    }

    // 构造运算请求
    private MpsPlanCalculationRequest buildCalculationRequest(FormConfig formConfig,
                                                              DynamicObject productionOrg, long planSchemeId) {
        // The run mode is the form config's entity type id, and its caption becomes the run mode
        // name. The org primary key is cast to Long, so the bos_org key must be a Long. No
        // previous calculation log number is carried over.
        return new MpsPlanCalculationRequest.CalculationRequestBuilder()
                .orgId((Long) productionOrg.getPkValue()).orgName(productionOrg.getString("name"))
                .planSchemeId(planSchemeId).runMode(formConfig.getEntityTypeId())
                .runModeName(formConfig.getCaption().toString()).latestCalculateLogNumber("").build();
    }
}
