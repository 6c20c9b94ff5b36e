/*
 * Handles the operations of a form whose entry grid "entryentity" lists schedule-plan rows. After
 * an operation succeeds, afterDoOperation routes by operation key to one of these actions: drop
 * the selected plans into a target entity, trace upstream unscheduled orders or downstream
 * manufacturing orders, open the drop-setting dialog, or refresh pushed values. The target entity
 * lives in the page cache under "entity". The dialog's close callback fills it, or getDropata
 * fills it lazily from the org's mps_dropsetting record, falling back to pom_mftorder. Every
 * action works on the rows getRows reports as selected.
 */
package kd.mmc.mps.formplugin.proplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;

public class ProPlanDropSetFormShowPlugin extends AbstractFormPlugin{

    /**
     * Form ids of the two downstream order types that tracing shows; pommftorderNumber is also the
     * drop target when the org has no drop setting.
     */
    private static final String pommftorderNumber = "pom_mftorder";
    private static final String propmftorderNumber = "prop_mftorder";

    /**
     * Opens mps_dropsetting modally, preloaded with the org from getOrgId and its saved target
     * entity (pom_mftorder when none exists); the chosen values return through closedCallBack
     * under action id "dropSetParams".
     */
    private void showDropForm()
    {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mps_dropsetting");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<String, Object>(2);
        long orgId = getOrgId();

        DynamicObject dropSet = QueryServiceHelper.queryOne("mps_dropsetting","targetentity_id",new QFilter[]{new QFilter("org_id","=",orgId)});
        if(dropSet != null){
            params.put("entity", dropSet.get("targetentity_id"));
        }else {
            params.put("entity",pommftorderNumber);
        }
        params.put("org", orgId);
        fsp.setCustomParams(params);
        // The action id must match the one tested in closedCallBack, or the dialog's result never
        // reaches the page cache.
        fsp.setCloseCallBack(new CloseCallBack(this, "dropSetParams"));
        this.getView().showForm(fsp);
    }

    /**
     * Reads the produce org from the compute parameter bound to the current workspace; yields 0
     * when no parameter record is found, so later org_id filters then look for org 0.
     */
    private Long getOrgId(){
        long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramId, "produceorg");
        long orgId = 0L;
        if (dynamicObject != null) {
            orgId = dynamicObject.getLong("produceorg");
        }
        return orgId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        // Two callbacks arrive here: the drop-setting dialog result and the sample-fetch result;
        // any other action id is ignored.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (StringUtils.equals(actionId, "dropSetParams")){
            if (returnData instanceof Map) {
                Map returnMap = (Map) returnData;
                Object org = returnMap.get("org");
                Object entity = returnMap.get("entity");
                // String.valueOf turns a missing key into the text "null", which is not empty, so
                // getDropata would use it as is instead of falling back to the org setting.
                this.getPageCache().put("org", String.valueOf(org));
                this.getPageCache().put("entity", String.valueOf(entity));
            }
        }else if(StringUtils.equals(actionId, "fetchsamplecallback")){
            // The sample-fetch result is processed by ProPlanDropFormPlugin's own callback logic
            // on this view; invoking refreshentry afterwards makes afterDoOperation reload
            // pushqty, biztype and targetbillno for the selected rows.
            ProPlanDropFormPlugin dropFormPlugin = new ProPlanDropFormPlugin();
            dropFormPlugin.setView(getView());
            dropFormPlugin.closedCallBack(e);
            this.getView().invokeOperation("refreshentry");
        }
    }

    /**
     * Collects sourceorderbillno of each selected row and opens, in a new main tab, the
     * mps_unscheduledorders list filtered to records with those bill numbers; e.g. rows with
     * sources A and B open a list of whichever of A and B exist, and a tip appears when none
     * exist.
     */
    private void trackUpBill() {
        // 调用业务流程上查方法
        int[] rowKeys = getRows();
        List<String> billNums = new ArrayList<>(rowKeys.length);
        if (rowKeys.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。",
                    "ProPlanDropSetFormShowPlugin_0", "mmc-mps-formplugin", new Object[0]));
            return;
        }
        for (int rowKey : rowKeys) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowKey);
            String billNum = entryentity.getString("sourceorderbillno");
            billNums.add(billNum);
        }

        if (billNums.size() > 0) {
            DynamicObjectCollection mps_unscheduledorders = QueryServiceHelper.query("mps_unscheduledorders", "id", new QFilter[]{new QFilter("billno", "in", billNums)});
            if (mps_unscheduledorders == null || mps_unscheduledorders.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("当前选择的数据无上游单据。",
                        "ProPlanDropSetFormShowPlugin_25", "mmc-mps-formplugin", new Object[0]));
                return;
            }
            List<Long> ids = mps_unscheduledorders.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setBillFormId("mps_unscheduledorders");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            QFilter qFilter = new QFilter("id","in",ids);
            formShowParameter.getListFilterParameter().setFilter(qFilter);
            formShowParameter.setCaption(ResManager.loadKDString("排产计划处理上查待排产订单。",
                    "ProPlanDropSetFormShowPlugin_1", "mmc-mps-formplugin", new Object[0]));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Splits the selected rows by origin: rows whose source bill type is mrp_planorder with a
     * positive source id are traced from that planned order, all others from their own schedule
     * plan found by billno. Each group is traced separately, and every non-empty target set opens
     * its own list tab, so up to four tabs can open from one click.
     */
    private void trackDownBill() {
        // 调用业务流程下查方法
        int[] rowKeys = getRows();
        List<Long> sourceOrderIds = new ArrayList<>(rowKeys.length);
        List<String> planNums = new ArrayList<>(rowKeys.length);
        List<Long> sourcePlanIds = new ArrayList<>(rowKeys.length);
        if (rowKeys.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。",
                    "ProPlanDropSetFormShowPlugin_0", "mmc-mps-formplugin", new Object[0]));
            return;
        }
        for (int rowKey : rowKeys) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowKey);
            String billTypeNum = entryentity.getString("sourcebilltype.number");
            long sourceBillId = entryentity.getLong("sourcebillid");
            // 来源为计划订单时，根据计划订单查下游单据
            if (StringUtils.equals("mrp_planorder",billTypeNum) && sourceBillId > 0) {
                sourceOrderIds.add(sourceBillId);
            }else {
                // 其他情况根据排产计划查下游单据
                planNums.add(entryentity.getString("billno"));
            }
        }

        // Plan numbers are resolved to ids because findTargetBills takes primary keys; rows traced
        // through their planned order are not part of this query.
        DynamicObjectCollection planIds = QueryServiceHelper.query("mps_schedulplan_s","id",new QFilter[]{new QFilter("billno","in",planNums)});
        for (DynamicObject planId : planIds) {
            sourcePlanIds.add(planId.getLong("id"));
        }

        // 排产计划查询下游单据
        if(sourcePlanIds.size() > 0){
            Map<String, HashSet<Long>> mps_schedulplan_s = BFTrackerServiceHelper.findTargetBills("mps_schedulplan_s", sourcePlanIds.toArray(new Long[0]));
            // getOrDefault turns a missing target type into an empty set; target entities other
            // than the two order types in the result are ignored.
            HashSet<Long> pom_mftorder = mps_schedulplan_s.getOrDefault(pommftorderNumber, new HashSet<>());
            HashSet<Long> prop_mftorder = mps_schedulplan_s.getOrDefault(propmftorderNumber, new HashSet<>());
            if(pom_mftorder.size() > 0){
                showTrackForm(pommftorderNumber,pom_mftorder,ResManager.loadKDString("排产计划下查生产工单",
                        "ProPlanDropSetFormShowPlugin_2", "mmc-mps-formplugin", new Object[0]));
            }

            if(prop_mftorder.size() > 0){
                showTrackForm(propmftorderNumber,prop_mftorder,ResManager.loadKDString("排产计划下查流程生产工单。",
                        "ProPlanDropSetFormShowPlugin_3", "mmc-mps-formplugin", new Object[0]));
            }

            if(pom_mftorder.size() == 0 && prop_mftorder.size() == 0){
                // 没查到数据时进行提醒
                this.getView().showTipNotification(ResManager.loadKDString("当前选择的数据无下游单据。",
                        "ProPlanDropSetFormShowPlugin_20", "mmc-mps-formplugin", new Object[0]));
            }
        }

        if(sourceOrderIds.size() > 0){
            // 计划订单查询下游单据
            HashSet<Long> pom_mftorder;
            HashSet<Long> prop_mftorder;
            Map<String, HashSet<Long>> mrp_planorder = BFTrackerServiceHelper.findTargetBills("mrp_planorder", sourceOrderIds.toArray(new Long[0]));
            pom_mftorder = mrp_planorder.getOrDefault(pommftorderNumber, new HashSet<>());
            prop_mftorder = mrp_planorder.getOrDefault(propmftorderNumber, new HashSet<>());
            if(pom_mftorder.size() > 0){
                showTrackForm(pommftorderNumber,pom_mftorder,ResManager.loadKDString("计划订单下查生产工单。",
                        "ProPlanDropSetFormShowPlugin_4", "mmc-mps-formplugin", new Object[0]));
            }

            if(prop_mftorder.size() > 0){
                showTrackForm(propmftorderNumber,prop_mftorder,ResManager.loadKDString("计划订单下查流程生产工单。",
                        "ProPlanDropSetFormShowPlugin_5", "mmc-mps-formplugin", new Object[0]));
            }

            if(pom_mftorder.size() == 0 && prop_mftorder.size() == 0){
                // 没查到数据时进行提醒
                this.getView().showTipNotification(ResManager.loadKDString("当前选择的数据无下游单据。",
                        "ProPlanDropSetFormShowPlugin_20", "mmc-mps-formplugin", new Object[0]));
            }
        }
        // 都没有下游单据时提醒
        if(sourcePlanIds.size() == 0 && sourceOrderIds.size() == 0){
            // 没查到数据时进行提醒
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的数据无下游单据。",
                    "ProPlanDropSetFormShowPlugin_20", "mmc-mps-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the list of formId in a new main tab restricted, through link-query primary keys, to
     * exactly the ids in orderIds rather than through a filter expression.
     */
    private void showTrackForm(String formId,HashSet<Long> orderIds,String caption){
        // 生产工单，流程生产工单一样的打开逻辑
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
        for (Long aLong : orderIds) {
            linkQueryPkIds.add(new LinkQueryPkId(aLong));
        }
        // 设置标题
        formShowParameter.setCaption(caption);
        // 设置关联数据源
        formShowParameter.setLinkQueryPkIdCollection(linkQueryPkIds);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Actions run only after the platform operation succeeded; "drop" is matched ignoring case
     * while the other keys must match exactly.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        if (StringUtils.equalsIgnoreCase(key, "drop") && result != null && result.isSuccess()) {
            getDropata();
        }else if (StringUtils.equals(key, "trackdown") && result != null && result.isSuccess()) {
            trackDownBill();
        }else if (StringUtils.equals(key, "trackup") && result != null && result.isSuccess()) {
            trackUpBill();
        }else if (StringUtils.equals(key, "dropset") && result != null && result.isSuccess()) {
            showDropForm();
        }else if (StringUtils.equals(key, "refreshentry") && result != null && result.isSuccess()) {
            refreshEntry();
        }
    }

    /**
     * Resolves the target entity (page cache, then the org's mps_dropsetting, then pom_mftorder,
     * caching the result), maps the selected rows' billno values to mps_schedulplan_s ids and
     * hands them to ProPlanDropFormPlugin.drop together with this plugin's name.
     */
    private void getDropata() {
        String entity = this.getPageCache().get("entity");
        if(StringUtils.isEmpty(entity)){
            Long orgId = getOrgId();
            DynamicObject dropSet = QueryServiceHelper.queryOne("mps_dropsetting","targetentity_id",new QFilter[]{new QFilter("org_id","=",orgId)});
            if(dropSet != null){
                entity = dropSet.getString("targetentity_id");
            }else {
                entity = pommftorderNumber;
            }
            this.getPageCache().put("entity", entity);
        }
        List<String> billNos = new ArrayList<>();
        int[] rowKeys = getRows();
        for (int i : rowKeys) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", i);
            // Rows whose entity cannot be read are skipped instead of failing the whole drop.
            if(entryentity != null) {
                String billno = entryentity.getString("billno");
                billNos.add(billno);
            }
        }
        DynamicObjectCollection idCols = QueryServiceHelper.query("mps_schedulplan_s","id",new QFilter[]{new QFilter("billno", "in", billNos)});
        List<Long> planIdList = idCols.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        ProPlanDropFormPlugin dropFormPlugin = new ProPlanDropFormPlugin();
        dropFormPlugin.setView(getView());
        dropFormPlugin.drop(entity,planIdList,getPluginName());
    }

    /**
     * Re-reads pushqty, biztype and targetbillno from mps_schedulplan_s for the selected rows and
     * writes them back into the grid, so the rows show the state left by a drop.
     */
    private void refreshEntry(){
        List<String> billNos = new ArrayList<>();
        int[] rowKeys = getRows();
        for (int i : rowKeys) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", i);
            if(entryentity != null) {
                String billno = entryentity.getString("billno");
                billNos.add(billno);
            }
        }
        DynamicObjectCollection planCols = QueryServiceHelper.query("mps_schedulplan_s","id,billno,pushqty,biztype,targetbillno",new QFilter[]{new QFilter("billno", "in", billNos)});
        // Keyed by plan id so each row is matched through its dataid field, not its billno; a row
        // whose dataid has no plan keeps its old values.
        Map<Long, DynamicObject> planMaps = planCols.stream().collect(Collectors.toMap(q -> q.getLong("id"), q -> q));
        for (int rowKey : rowKeys) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowKey);
            if(entryentity != null) {
                Long dataid = entryentity.getLong("dataid");
                DynamicObject planObj = planMaps.get(dataid);
                if(planObj != null) {
                    this.getView().getModel().setValue("pushqty", planObj.get("pushqty"), rowKey);
                    this.getView().getModel().setValue("biztype", planObj.get("biztype"), rowKey);
                    this.getView().getModel().setValue("targetbillno", planObj.get("targetbillno"), rowKey);
                }
            }
        }

    }

    /**
     * Returns the selected row indexes of entryentity; requireNonNull throws NullPointerException
     * when the grid control is not found, so callers never receive null, only a possibly empty
     * array.
     */
    private int[] getRows() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        return Objects.requireNonNull(entryGS).getSelectedRows();
    }

}
