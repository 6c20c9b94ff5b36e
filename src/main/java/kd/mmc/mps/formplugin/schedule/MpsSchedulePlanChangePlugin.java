/*
 * Changes the work centre and/or schedule date of several "mps_scheduleplan" records chosen in a
 * parent list, whose ids arrive as a JSON custom parameter. afterBindData copies the caller's org
 * and work centre into the model, and beforeF7Select limits the new work centre to base data of
 * that org. When the "change" operation runs, beforeDoOperation edits the loaded plans and sends
 * the new values for any linked manufacturing-order entries to a remote order service. It then
 * drops plans whose order update failed, saves the rest, rebuilds their entries and sequence
 * numbers, writes them to the order pool and records one operation log per changed plan.
 */
package kd.mmc.mps.formplugin.schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.business.helper.OperateLogHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.WorkcentreUtils;

public class MpsSchedulePlanChangePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(MpsSchedulePlanChangePlugin.class);
    private static final String CHANGE="change";

    /**
     * Registers this plugin as the F7 listener for "changecentre" only, so beforeF7Select fires
     * just for that field.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit changecentre = (BasedataEdit) getControl("changecentre");
        changecentre.addBeforeF7SelectListener(this);


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both custom parameters must be numeric strings; Long.parseLong throws on a missing
        // (null) or non-numeric value, which stops the form from binding.
        Long org = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("org"));
        Long workCentre = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("workcentre"));

        getModel().setValue("workcentre",workCentre);
        getModel().setValue("org",org);
        getView().updateView("workcentre");
        getView().updateView("org");
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String key = op.getOperateKey();
        // All work happens before the operation proceeds; failures reported by the order service
        // cancel the operation at the end, but plans saved by then stay saved.
        if(CHANGE.equals(key)){
            logger.info("mmc-MPSSchedulePlanChange begin from change operation");
            List<Map<String,Object>> fieldsMapList = new ArrayList<>(16);
            String jsonStr = (String)getView().getFormShowParameter().getCustomParam("data");
            List<Long> idList = SerializationUtils.fromJsonStringToList(jsonStr,Long.class);
            DynamicObject changeWorkCentre = null;
            if(getModel().getValue("changecentre") != null){
                changeWorkCentre = (DynamicObject) getModel().getValue("changecentre");
            }
            Date changeDate = null;
            if(getModel().getValue("changedate") != null) {
                changeDate = (Date) getModel().getValue("changedate");
            }
            if(changeWorkCentre == null&&changeDate == null){
                throw new KDBizException(ResManager.loadKDString("变更工作中心和排产日期不能同时为空。",
                        "MpsSchedulePlanListPlugin_23", "mmc-mps-formplugin", new Object[0]));
            }
            // Defaults to an empty set, so without the "manuentryid" parameter no order entries
            // are collected and the remote service is never called.
            Set<Long> manuentryids = new HashSet<>(idList.size());
            Object manuentryidObj = getView().getFormShowParameter().getCustomParam("manuentryid");
            if(manuentryidObj!=null){
                manuentryids = (Set<Long>) SerializationUtils.deSerializeFromBase64(manuentryidObj.toString());
            }
            // Always true here, because the case where both values are null has already thrown
            // above.
            if(changeWorkCentre != null||changeDate!=null) {
                List<DynamicObject> canChangeObjs = new ArrayList<>(16);
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mps_scheduleplan", "id, org, billno, workcentre, sheduledate,totalworkcenter,entryentity,entryentity.sequence,entryentity.serialno,entryentity.ontime,entryentity.instocktime,productionid,scheduleqty,putinqty,entryentity.seq"
                        , new QFilter[]{new QFilter("id", "in", idList)});
                // Zero marks "no work centre chosen"; later code tests workCentreId != 0 rather
                // than changeWorkCentre.
                long workCentreId = 0l;
                if(changeWorkCentre!=null) {
                    workCentreId = changeWorkCentre.getLong("id");
                }
                Map<Long, Map<String,Object>> orderEntryIdAndChangeInfo = new HashMap<>(16);
                // One innerMap instance is shared by every plan and every order entry, so the
                // values put into it during later loop passes are what the service sees for all
                // entries.
                Map<String ,Object> innerMap  = new HashMap<>(16);
                List<Date> dateList = new ArrayList<>(8);
                if(changeDate!=null) {
                    dateList.add(changeDate);
                }
                // Loaded once and reused by getTotalWorkcenter for every plan instead of being
                // fetched per plan.
                Map<Long,Map<Long,Set<Long>>> orgWorkcenter = WorkcentreUtils.getOrgWorkcenter();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // isSame ends true only when nothing differs from the stored plan. Example: no
                    // work centre chosen and changeDate equal to the stored sheduledate gives
                    // true, so the plan is skipped; a new date gives false, so it is changed.
                    Boolean isSame = false;
                    long orgId = dynamicObject.getDynamicObject("org").getLong("id");
                    Long workcenterId_exsit = dynamicObject.getDynamicObject("workcentre").getLong("id");
                    Date scheduDate_exsit = dynamicObject.getDate("sheduledate");
                    // totalworkcenter is first set to the chosen centre and then replaced when
                    // getTotalWorkcenter returns a value; the order map likewise switches to that
                    // total centre's object when one is found.
                    if(workCentreId!=0) {
                        Long totalWorkcenter = WorkcentreUtils.getTotalWorkcenter(orgWorkcenter,workCentreId,orgId);
                        dynamicObject.set("workcentre", workCentreId);
                        dynamicObject.set("totalworkcenter", workCentreId);
                        innerMap.put("workcenter", changeWorkCentre);
                            //如果是合班工作中心
                        if(totalWorkcenter!=null){
                            dynamicObject.set("totalworkcenter", totalWorkcenter);
                            DynamicObject workCenter = WorkcentreUtils.getWorkCenter(totalWorkcenter);
                            if(workCenter!=null){
                                innerMap.put("workcenter", workCenter);
                            }
                        }
                        // Comparing with the stored centre lets a plan whose centre is already the
                        // chosen one count as unchanged, unless the date check below makes it
                        // differ.
                        if (workcenterId_exsit.equals(workCentreId)) {
                            isSame = true;
                        }
                    }else {
                        isSame = true;
                    }
                    if(changeDate!=null) {
                        dynamicObject.set("sheduledate", changeDate);
                        // The new date is sent to orders only when order entries were passed in.
                        if(manuentryids!=null&&manuentryids.size()!=0){
                            innerMap.put("planbegintime", changeDate);
                        }
                        if (isSame && changeDate.compareTo(scheduDate_exsit) == 0) {
                            isSame = true;
                        }else {
                            isSame = false;
                        }
                    }
                    // Unchanged plans are not saved, but order entries are still mapped below
                    // regardless of isSame.
                    if(!isSame) {
                        canChangeObjs.add(dynamicObject);
                    }
                    // Each order entry id is mapped only once, on the first plan of the loop;
                    // containsKey makes later passes no-ops apart from updating the shared
                    // innerMap.
                    if(manuentryids!=null&&manuentryids.size()!=0){
                        for (Long manuentryid : manuentryids) {
                            if(!orderEntryIdAndChangeInfo.containsKey(manuentryid)){
                                orderEntryIdAndChangeInfo.put(manuentryid,innerMap);
                            }
                        }
                    }
                }
                /*供应链反馈结果*/
                Set<Long> failedSet = new HashSet<>(16);
                StringBuilder message_orderChange = new StringBuilder();
                // The remote call returns a map from order entry id to a result map holding
                // "success" and "message".
                if (orderEntryIdAndChangeInfo.size() > 0) {
                    long begintime = System.currentTimeMillis();
                    logger.info("mmc-MPSSchedulePlanChange begin invok IMftOrderService-xOrderByOrderEntryIdNew");
                    Map<Long,Map<String ,Object>> orderChangeResults = (Map<Long,Map<String ,Object>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService", "xOrderByOrderEntryIdNew",
                            new Object[]{orderEntryIdAndChangeInfo, "pom_mftorder"});
                    logger.info("mmc-MPSSchedulePlanChange end invok IMftOrderService-xOrderByOrderEntryIdNew,cost " + (System.currentTimeMillis() - begintime) + "ms");
                    // Only results for ids that were sent are inspected; other keys in the
                    // returned map are ignored.
                    for(Map.Entry<Long,Map<String ,Object>> mapEntry:orderChangeResults.entrySet()){
                        Long orderEntryID = mapEntry.getKey();
                        if(manuentryids.contains(orderEntryID)){
                            Map<String, Object> orderChangeResult = mapEntry.getValue();
                            // Success counts only when "success" is the String "true"; a missing
                            // key, a Boolean true or any other type is treated as failure.
                            String ChangeResult = orderChangeResult.get("success") == null ? null : orderChangeResult.get("success") instanceof String ? (String) orderChangeResult.get("success") : null;
                            if (!"true".equals(ChangeResult)) {
                                // Every plan whose "downstreamentryid" equals the failed entry is
                                // marked failed, even when its own fields were not changed.
                                DynamicObject[] orderChangeFails = BusinessDataServiceHelper.load("mps_scheduleplan", "id, org, workcentre, sheduledate"
                                        , new QFilter[]{new QFilter("downstreamentryid", "in", orderEntryID)});
                                for (DynamicObject orderChangeFail : orderChangeFails) {
                                    failedSet.add(orderChangeFail.getLong("id"));
                                }
                                // Only non-empty String messages are collected; they are appended
                                // without separators and later decide whether the operation is
                                // cancelled.
                                String message_orderChangeStr = orderChangeResult.get("message") == null ? null : orderChangeResult.get("message") instanceof String ? (String) orderChangeResult.get("message") : null;
                                if (message_orderChangeStr != null && !(StringUtils.isEmpty(message_orderChangeStr))) {
                                    message_orderChange.append(message_orderChangeStr);
                                }
                            }
                        }
                    }
                }
                /*剔除失败的id*/
                Iterator<DynamicObject> changeIterator = canChangeObjs.iterator();
                // successIds mirrors canChangeObjs after failed ids are removed, so both hold the
                // same plans for the reload below.
                List<Long> successIds = new ArrayList<>(16);
                while (changeIterator.hasNext()) {
                    DynamicObject changeObj = changeIterator.next();
                    Long id = changeObj.getLong("id");
                    if(failedSet.contains(id)) {
                        changeIterator.remove();
                    }else {
                        successIds.add(id);
                    }
                }

                /*保存*/
                if (!canChangeObjs.isEmpty()) {
                    long begintime = System.currentTimeMillis();
                    logger.info("mmc-MPSSchedulePlanChange begin update mps_scheduleplan");
                    // Entry rows are cleared before the first save; they are rebuilt afterwards
                    // from the reloaded plans.
                    for(DynamicObject dynamicObject:canChangeObjs){
                        DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                        if(entryentitys!=null){
                            entryentitys.clear();
                        }
                    }

                    // The reload, sequence rebuild and second save run only when the first save
                    // returned at least one result.
                    Object[] save = SaveServiceHelper.save(canChangeObjs.toArray(new DynamicObject[0]));
                    if (save != null && save.length != 0) {
                        MainEntityType planorderType = EntityMetadataCache.getDataEntityType("mps_scheduleplan");
                        // Reloading by id with full metadata gets the saved state, including all
                        // fields, before sequences are computed.
                        DynamicObject[] scheduleplans = BusinessDataServiceHelper.load(successIds.toArray(), planorderType);
                        Map<String, Integer> maxLevelSequence = MPSScheduleUtils
                                .getMaxLevelSequence(scheduleplans, new ArrayList<>(8), null,null);
                        boolean resetSeqNo = true;
                        // With resetSeqNo true, sequence numbers are reassigned from the maximum
                        // per level computed just above; the plans are then saved a second time so
                        // the new numbers persist.
                        MPSScheduleUtils.setMaxSeqNoByExitEntry(maxLevelSequence, scheduleplans, resetSeqNo, null,null);
                        SaveServiceHelper.save(scheduleplans);
                        // Writing to the order pool with "submit" happens only after the second
                        // save, so it works on the rebuilt plans.
                        MPSScheduleUtils.writeOrderPool(scheduleplans,"submit",null);
                    }
                    long endtime1 = System.currentTimeMillis();
                    logger.info("mmc-MPSSchedulePlanChange end update mps_scheduleplan,cost " + (endtime1 - begintime) + "ms");
                    // Dates in the log text are formatted as year-month-day, for example
                    // 2024-03-05 style digits with dashes.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

                    for(DynamicObject changeObj:canChangeObjs) {
                        /*打印操作日志*/
                        Map<String,Object> logMap = new HashMap<>(16);
                        StringBuilder info = new StringBuilder();
                        // When both values changed, one combined message is written; otherwise the
                        // date message, the work-centre message or neither is used. Example: only
                        // a date chosen gives the single-date message with the bill number and
                        // formatted date.
                        if (changeDate != null && changeWorkCentre != null) {
                            String number = changeWorkCentre.getString("number");
                            info.append(String.format(ResManager.loadKDString("排产计划单：%1$s变更成功，变更日期到：%2$s，变更工作中心为：%3$s。", "MpsSchedulePlanChangePlugin_7", "mmc-mps-formplugin", new Object[]{}), changeObj.getString("billno"), simpleDateFormat.format(changeDate), number));
                        } else {
                            if (changeDate != null) {
                                info.append(String.format(ResManager.loadKDString("排产计划单：%1$s变更成功，变更日期到：%2$s。", "MpsSchedulePlanChangePlugin_8", "mmc-mps-formplugin", new Object[]{}), changeObj.getString("billno"), simpleDateFormat.format(changeDate)));
                            }
                            if (changeWorkCentre != null) {
                                String number = changeWorkCentre.getString("number");
                                info.append(String.format(ResManager.loadKDString("排产计划单：%1$s变更成功，变更工作中心为：%2$s。", "MpsSchedulePlanChangePlugin_9", "mmc-mps-formplugin", new Object[]{}), changeObj.getString("billno"), number));
                            }
                        }
                        // One log entry per saved plan; plans dropped as unchanged or failed get
                        // none, and all entries are written in one call below.
                        logMap.put("createorg", changeObj.getLong("org_id"));
                        logMap.put("operateentity", "mps_scheduleplan");
                        logMap.put("operatenum", "change");
                        logMap.put("operatename", ResManager.loadKDString("变更", "MpsSchedulePlanChangePlugin_3", "mmc-mps-formplugin", new Object[]{}));
                        logMap.put("operatedesc", info.toString());
                        logMap.put("opentityid", changeObj.getLong("id"));
                        fieldsMapList.add(logMap);
                    }
                    OperateLogHelper.genOperateLog(fieldsMapList);
                    logger.info("mmc-MPSSchedulePlanChange genOperateLog cost " + (System.currentTimeMillis() - endtime1) + "ms");
                }
                // Any collected failure message shows to the user, cancels the operation and
                // closes the dialog, after successful plans were already saved and logged.
                if(message_orderChange.length() > 0 ){
                    this.getView().showMessage(message_orderChange.toString());
                    args.setCancel(true);
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((Control) e.getSource()).getKey();
        if("changecentre".equals(key)){
            // Relies on afterBindData having set "org"; the list filter restricts choices to work
            // centres visible as base data for that org.
            long orgid = ((DynamicObject)getModel().getValue("org")).getLong("id");
            QFilter mpdm_workcentre = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", Long.valueOf(orgid));
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(mpdm_workcentre);

        }
    }
}
