/*
 * Lays out, for each production line and each day of a planning window, whether the day is worked,
 * which class system applies, and the shift slots with their hours, then saves each row as its own
 * calendar record. A refresh reads the workspace's compute parameter, finds the enabled lines of
 * its produce org and each line's latest audited rule, and asks the calendar service which days
 * are worked. It then rebuilds the grid, reusing saved records whose line-and-date key matches.
 * Edits to times, class system, workday flag or material recompute hours and set ismodif, which
 * drives both the refresh warning and which rows are checked and written on save. Saving checks
 * permission and slot overlaps first, then creates a new record per modified or unsaved row; a
 * row saved writes its id back to dataid and its earlier record is deleted.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;

/**
 * @Description   生产日历维护详情界面
 */
public class ProductCalAndCapacityFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by getWorkDayInfo to trace each calendar service call and the message returned
     * when a call fails.
     */
    private static Log logger = LogFactory.getLog(ProductCalAndCapacityFormPlugin.class);
    /**
     * Parent grid: one row per production line and day, carrying dataid, ismodif and the day-level
     * fields.
     */
    private final static String parentEntryKey="entryentity";

    /**
     * Child grid under each parent row holding the shift slots whose timenum values add up to the
     * parent's workhour.
     */
    private final static String childEntryKey = "subentryentity";

    private final static String filterTag = "workDay";

    /**
     * 处理通信时的关闭功能
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stores this page's id in the parent's page cache under page3 so the parent can reach
        // this page; nothing is stored when the form has no parent view.
        IFormView parentView = getView().getParentView();
        if(parentView!=null){
            parentView.getPageCache().put("page3",getView().getPageId());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit classsystem = this.getControl("classsystem");
        classsystem.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
    }

    /**
     * 处理过滤条件
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The F7 filter comes from the produce org on the workspace's compute parameter; with no
        // saved parameter the lists open with no org filter added.
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
        if(dynamicObject ==null){
            return;
        }
        long id= dynamicObject.getLong("produceorg.id");
        switch (name){
            case "classsystem":
                // Limits class system choices to the base data the produce org may use.
                evt.getCustomQFilters().add(BaseDataServiceHelper.getBaseDataFilter("mpdm_classsystem", id));
                break;
            case "material":
                evt.getCustomQFilters().add(BaseDataServiceHelper.getBaseDataFilter("bd_material", id));
                break;
            default:
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 操作拦截
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        OperateOption option = source.getOption();
        // Only tosave and tofresh are intercepted; every other operation passes through untouched.
        if("tosave".equals(operateKey)){
            // 校验权限
            String msg = SchedulePlanHelper.checkPremission(operateKey,"mps_productlineschedule",appId);
            // A non-empty message means the permission check failed, so the save is cancelled
            // before the overlap check runs.
            if(msg.length()>0){
                args.setCancel(true);
                getView().showErrorNotification(msg);
                return;
            }
            // Any text returned by the overlap check cancels the save, so afterDoOperation never
            // reaches toSaveDate for it.
            StringBuilder stringBuilder = checkSaveBefore();
            if(stringBuilder.length()>0){
                args.setCancel(true);
                this.getView().showErrorNotification(stringBuilder.toString());
            }
        }else if("tofresh".equals(operateKey)){
            // A fromParam of 1 rebuilds the grid without asking, even when rows are marked
            // modified.
            String fromParam = option.getVariableValue("fromParam", "");
            // 是否直接删除所有数据重新计算
            if(option!=null && "1".equals(fromParam)){
                updateEntryData(true);
            }else{
                // Otherwise unsaved edits cancel this refresh and raise a confirm box;
                // confirmCallBack redoes the refresh only if the user answers Yes.
                if(checkHasModfif()){
                    args.setCancel(true);
                    showFreshComfri();
                }else{
                    updateEntryData(true);
                }

            }
        }
    }

    /**
     * 操作后处理
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        // A failed result stops here, so toSaveDate runs only after a save that succeeded or
        // returned no result.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey){
            case "tosave":// 保存并绑定生产计划
                toSaveDate();
                break;
            case "closepage":
                IFormView parentView = this.getView().getParentView();
                if(parentView!=null){
                    // The parent is closed through its own close operation, and sendFormAction
                    // pushes that action to the client because it was issued from this view.
                    parentView.invokeOperation("close");
                    this.getView().sendFormAction(parentView);
                }
                break;
            default:
        }
    }

    /**
     * 处理修改事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is handled, so an edit that touches several rows at
        // once recomputes and flags just one.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name){
            case "workstarttime":
            case "workendtime":// 计算时长
                // The row index here belongs to the child slot whose time changed: that slot's
                // hours are recomputed first, then summed into the current parent row, which is
                // also flagged modified.
                computeWorkHour(changeData.getRowIndex());
                computeTotalNum();
                getModel().setValue("ismodif",true,getModel().getEntryCurrentRowIndex(parentEntryKey));
                break;
            case "classsystem":// 当实体中班次变了的处理
                // A new class system replaces every slot of that parent row; the row is then
                // flagged and selected again so its child grid shows the rebuilt slots.
                handlerShiftClassEntry(changeData.getRowIndex(), changeData.getNewValue());
                getModel().setValue("ismodif",true,changeData.getRowIndex());

                EntryGrid eg = (EntryGrid)getControl(parentEntryKey);
                if(eg!=null){
                    eg.selectRows(changeData.getRowIndex());
                }

                break;
            case "isworkday":// 休息日切换需清空子分录数据 但是 切换过程中需要给标识已修改
                // There is no break here: after slots are cleared for a rest day, control falls
                // into the material case so the row is flagged modified either way.
                clearChildEntry(changeData.getNewValue());
            case "material":
                getModel().setValue("ismodif",true,changeData.getRowIndex());
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Only the tofresh confirm leads to a reload, and only when the result equals Yes; any
        // other answer keeps the grid and its unsaved edits.
        if ("tofresh".equals(callBackId) && MessageBoxResult.Yes.compareTo(result)==0) {
            updateEntryData(true);
        }
    }

    /**
     * 取消界面删除掉计算日历信息
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the change check suppresses the framework's unsaved-data prompt; the
        // helper's calendar delete then runs with the parameter id each time the page closes.
        e.setCheckDataChange(false);
        long ppId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        SchedulePlanHelper.deleteCaldenrData(false,ppId);
    }

    // 是否存在没有保存的修改
    private boolean checkHasModfif() {
        // Scans the parent rows and answers true at the first one with ismodif set.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(parentEntryKey);
        for (DynamicObject row : entryEntity) {
            if(row.getBoolean("ismodif")){
                return true;
            }
        }
        return false;
    }

    // 存在修改未保存值
    private void showFreshComfri() {
        // 存在修改没有保存，刷新会丢失这次修改内容，是否继续？
        String msg = ResManager.loadKDString("存在修改没有保存，刷新会丢失这次修改内容，是否继续？",
                "ProductCalAndCapacityFormPlugin_1", "mmc-mps-formplugin", new Object[0]);
        // The callback id tofresh is the key confirmCallBack matches on to redo the refresh.
        getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tofresh", this));
    }

    // 切换为休息日时，需要清除子分录数据
    private void clearChildEntry(Object newValue) {
        // Only a switch to false clears the slots; switching a rest day back to a workday leaves
        // the child grid empty until a class system is picked.
        if(!(Boolean)newValue){
            getModel().deleteEntryData(childEntryKey);
        }
    }

    // 班次有变，主实体班次内容要改变，子实体内容和主实体班次休息时长也要改变
    private void handlerShiftClassEntry(int rowIndex,Object newValue){
        // The row's child collection is cleared and refilled directly on the data object between
        // beginInit and endInit; updateView then pushes just that parent row to the client.
        DynamicObject entity = getModel().getEntryRowEntity(parentEntryKey,rowIndex);
        DynamicObjectCollection subEntry = entity.getDynamicObjectCollection(childEntryKey);
        getModel().beginInit();;
        subEntry.clear();
        // A cleared class system leaves the row with no slots, and addSubEntryRow is skipped, so
        // workhour is not touched.
        if(newValue!=null){
            addSubEntryRow(subEntry,newValue,rowIndex);
        }
        getModel().endInit();;
        getView().updateView(parentEntryKey,rowIndex);
    }

    // 重新根据班次设置子分录内容
    private void addSubEntryRow(DynamicObjectCollection subEntry,Object newValue,int rowIndex){
        // newValue is the chosen class system object; its id selects which class system's entry
        // rows are copied.
        QFilter filter = new QFilter("id","=",((DynamicObject)newValue).getLong("id"));
        BigDecimal sum = new BigDecimal(0);

        // The query flattens the class system's entry rows, giving one result row per shift slot.
        DynamicObjectCollection mpdm_classsystem = QueryServiceHelper.query("mpdm_classsystem", "entryentity.workshift.id,entryentity.workstarttime,entryentity.workendtime,entryentity.worktime,entryentity.iscrossday", new QFilter[]{filter});
        Set<Long> ids = new HashSet<>(8);
        mpdm_classsystem.forEach(t->{ids.add(t.getLong("entryentity.workshift.id"));});
        // Shifts are loaded in one call and keyed by id, so each slot row can hold a full shift
        // object and not just its id.
        DynamicObject[]  load = BusinessDataServiceHelper.load("mpdm_workshifts","id,name,number", new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long,DynamicObject> map = new HashMap<>(8);
        for (DynamicObject obj : load) {
            map.put(obj.getLong("id"),obj);
        }

        for (DynamicObject obj : mpdm_classsystem) {
            DynamicObject row = subEntry.addNew();
            row.set("shitfwork",map.get(obj.get("entryentity.workshift.id")));
            row.set("workstarttime",obj.get("entryentity.workstarttime"));
            row.set("workendtime",obj.get("entryentity.workendtime"));
            row.set("timenum",obj.get("entryentity.worktime"));
            // Running total of slot hours: slots of 4 and 3.5 hours give a workhour of 7.5.
            sum=sum.add(obj.getBigDecimal("entryentity.worktime"));
            row.set("iscross",obj.get("entryentity.iscrossday"));
        }

        // Writes the slot total to the parent row whose class system changed.
        getModel().setValue("workhour",sum,rowIndex);

    }

    // 主分录工作时长 = 子分录时长之和
    private void computeTotalNum(){
        // Sums timenum over the child grid bound to the form, which holds the children of the
        // current parent row, and stores the sum as that row's workhour.
        BigDecimal sum=new BigDecimal(0);
        for (int i = 0; i < getModel().getEntryRowCount(childEntryKey); i++) {
            sum= sum.add((BigDecimal) getModel().getValue("timenum",i));
        }
        getModel().setValue("workhour",sum,getModel().getEntryCurrentRowIndex(parentEntryKey));
    }

    // 计算时长
    private void computeWorkHour(int rowIndex) {
        // Times are seconds from midnight, as the 3600 and 86400 factors below imply; the string
        // form serves both the -1 check and the BigDecimal parse.
        String workstarttime =getModel().getValue("workstarttime",rowIndex).toString();
        String workendtime =getModel().getValue("workendtime",rowIndex).toString();

        // If either time is still -1 there is nothing to compute, so timenum and iscross keep
        // their old values.
        if("-1".equals(workendtime) || "-1".equals(workstarttime)){
            return;
        }

        BigDecimal startTime = new BigDecimal(workstarttime);
        BigDecimal endTime = new BigDecimal(workendtime);
        BigDecimal secondsPerHour = new BigDecimal(3600);
        BigDecimal workTime;
        // 结束时间不晚于开始时间则视为跨天
        if(startTime.compareTo(endTime)<0){
             // Same-day slot: start 28800 and end 61200 give (61200-28800)/3600 = 9.00 hours, cut
             // to two decimals because rounding mode 1 is ROUND_DOWN.
             workTime = endTime.subtract(startTime).divide(secondsPerHour,2,1);
            getModel().setValue("iscross",Boolean.FALSE,rowIndex);
        }else {
             // Adds a day of 86400 seconds: start 79200 and end 21600 give
             // (21600+86400-79200)/3600 = 8.00 hours, and equal start and end count as 24 hours.
             workTime = endTime.add(new BigDecimal(86400)).subtract(startTime).divide(secondsPerHour,2,1);
            getModel().setValue("iscross",Boolean.TRUE,rowIndex);
        }

        getModel().setValue("timenum",workTime,rowIndex);

    }

    /**
     * 处理各生产线日期 是否为班次问题
     * @param isflash 是否是刷新
     */
    private void updateEntryData(boolean isflash) {
        // The compute parameter supplies the org, start date and number of days; if none is saved,
        // nothing is rebuilt and the user is asked to save it first.
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
        if(dynamicObject==null){
            getView().showTipNotification(ResManager.loadKDString("请先保存运算参数调整。", "ProductCalAndCapacityFormPlugin_2", "mmc-mps-formplugin", new Object[0]));
            return;
        }

        long productOrgId = dynamicObject.getLong("produceorg.id");
        int planDay = dynamicObject.getInt("plandays");

        Date startDateTime =dynamicObject.getDate("proplandate"); // 开始日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting then parsing drops the time of day, so the start is midnight and matches the
        // day-based comparisons and yyyy-MM-dd keys used in fillData; if parsing fails the
        // original date, time included, is kept.
        String format = sdf.format(startDateTime);
        try {
            startDateTime = sdf.parse(format);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //查询当前组织下所有的启用状态的生产线
        List<Object> productLineIds = queryProductLine(productOrgId);// 生产线集合
        // With no enabled lines the method returns before fillData, so the grid keeps its current
        // rows.
        if(productLineIds == null || productLineIds.size() == 0){
            return;
        }
        //查询生产线下已审核且启用的排产规则,取审核日期最新的数据
        Map<Long, DynamicObject> pdctrules = queryProductLineRule(productLineIds);// 生产线：规则
        //通过生产日历服务查询各生产线的工作日信息
        Map<Long, JSONObject> workDayInfo = getWorkDayInfo(pdctrules.keySet(),startDateTime,planDay); // 生产线：日期信息
        Map<Long, List<DynamicObject>>  classMap = queryClassSystem(pdctrules);// 班次：班次信息集合

        // 开始拼装数据
        fillData(pdctrules.keySet(),workDayInfo,pdctrules,classMap,startDateTime,planDay,isflash,paramid,productOrgId);

    }

    // 开始拼装数据
    private void fillData(Set<Long> productLineIds,Map<Long, JSONObject> workDayInfo,Map<Long, DynamicObject> pdctrules,Map<Long, List<DynamicObject>> classMap,Date startDateTime,int planDay,boolean isflash,long paramid,long productOrgId){
        // Empty when no line has a rule; returning here happens before the grid is cleared, so the
        // existing rows stay.
        if(productLineIds.size()==0){
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDateTime);

        // End is the last day of the window: a planDay of 7 gives the start plus 6 days.
        cal.add(java.util.Calendar.DATE,planDay-1);
        Date endDateTime = cal.getTime();
        Map<String,DynamicObject> formSavedData=null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if(isflash){ // 刷新，则查询已保存的所有需要的数据，过滤生产线
            // 查询
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(parentEntryKey);
            // Only rows already linked to a saved record, on a line still in play and dated inside
            // the window contribute ids, so dropped lines and out-of-window days do not pull their
            // records back.
            List<Long> dataids =entryEntity.stream().filter(
                    t -> ( t.getLong("dataid")>0 && (productLineIds.contains(t.getLong("prolinenum.id"))) && startDateTime.compareTo( t.getDate("date"))<=0) && endDateTime.compareTo( t.getDate("date"))>=0
            ).map(t-> t.getLong("dataid")).collect(Collectors.toList());
            // Records are also fetched by paramid, so saved data for this parameter is found even
            // when the grid held no dataid for it.
            formSavedData = getFormSavedData(dataids, paramid);

        }

        Map<Long, DynamicObject> shiftClassMap = queryShiftClass(classMap);// 班次：班次实体

        // 每条生产线按计划天数各生成一行
        getModel().deleteEntryData(parentEntryKey); //  清空原有数据，存到实体中
        int[] index = getModel().batchCreateNewEntryRow(parentEntryKey,productLineIds.size()*planDay);// 批量创建空行
        int  x =0;
        // Values are filled between beginInit and endInit, and a single updateView afterwards
        // pushes the whole grid to the client.
        getModel().beginInit(); // 开始填充数据
        for (Object productlineid : productLineIds) {
            cal.setTime(startDateTime);
            DynamicObject pdctrule = pdctrules.get(productlineid);
            JSONObject wkdInfo =workDayInfo .get(productlineid);
            for(int i=0;i<planDay;i++){
                String dateStr = sdf.format(cal.getTime());
                // The key is the line id, an underscore and the yyyy-MM-dd date, matching the
                // billno setNewData writes; this is how a saved record finds its grid row.
                String unique = productlineid.toString()+"_"+dateStr;
                // formSavedData is null when isflash is false, so containsKey is reached only
                // because the isflash test comes first.
                if(isflash && formSavedData.containsKey(unique)){
                    sychEntryData(formSavedData.get(unique),index[x],productOrgId);
                }else{
                    // A line missing from workDayInfo, because its service call failed, gets an
                    // empty workday string, which addEntryRow treats as a rest day.
                    addEntryRow(productlineid,cal.getTime(),wkdInfo==null?"":wkdInfo.getString(dateStr),pdctrule,classMap,shiftClassMap,index[x],productOrgId);
                }

                cal.add(Calendar.DATE,1); // 跳到下一天
                x++;
            }
        }
        getModel().endInit();//结束填充数据
        getView().updateView(parentEntryKey);

    }

    /**
     * Gathers every shift id used by any class system slot and loads them in one query; when there
     * are no ids the load is skipped and an empty map is returned.
     */
    private Map<Long, DynamicObject> queryShiftClass(Map<Long, List<DynamicObject>> classMap) {
        Set<Long> ids = new HashSet<>(16);
        for (Map.Entry<Long, List<DynamicObject>> longListEntry : classMap.entrySet()) {
            List<DynamicObject> value = longListEntry.getValue();
            value.forEach(t -> {ids.add(t.getLong("entryentity.workshift.id"));});
        }

        Map<Long,DynamicObject> map = new HashMap<>(16);
        if(ids.size()>0){
            DynamicObject[]  load = BusinessDataServiceHelper.load("mpdm_workshifts","id,name,number", new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject obj : load) {
                map.put(obj.getLong("id"),obj);
            }
        }
        return map;
    }

    // 刷新列表数据
    private void sychEntryData(DynamicObject  dynamicObject,int index,long productOrgId) {
        // Keeps the saved record's id in dataid, so an unchanged row is not written again on save.
        getModel().setValue("dataid",dynamicObject.getLong("id"),index);
        getModel().setValue("prolinenum",dynamicObject.getDynamicObject("prolinenum").getLong("id"),index);
        getModel().setValue("date",dynamicObject.getDate("date"),index);
        getModel().setValue("isworkday",dynamicObject.getBoolean("isworkday"),index);
        getModel().setValue("material",dynamicObject.get("material"),index);
        getModel().setItemValueByID("productorg",productOrgId,index);
        // Rest days stop after the basic fields, leaving class system, workhour and slots empty.
        if(!dynamicObject.getBoolean("isworkday")){
            return;
        }
        getModel().setValue("classsystem",dynamicObject.getDynamicObject("classsystem"),index);
        getModel().setValue("workhour",dynamicObject.getBigDecimal("workhour"),index);

        // 若存在班次
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        if(entryentity!=null && entryentity.size()>0){
            // Makes the target row current, then appends slot rows straight to its child
            // collection, copied from the saved record's entries.
            getModel().setEntryCurrentRowIndex(parentEntryKey,index);
            DynamicObjectCollection subEntry = getModel().getEntryRowEntity(parentEntryKey,index).getDynamicObjectCollection(childEntryKey);
            for (DynamicObject obj : entryentity) {
                DynamicObject row = subEntry.addNew();
                row.set("shitfwork",obj.get("shitfwork"));
                row.set("workstarttime",obj.get("workstarttime"));
                row.set("workendtime",obj.get("workendtime"));
                row.set("timenum",obj.get("timenum"));
                row.set("iscross",obj.get("iscross"));
            }

        }

    }

    private void addEntryRow(Object productlineid, Date date,String workDay,DynamicObject pdctrule,Map<Long, List<DynamicObject>> classMap,Map<Long, DynamicObject> shiftClassMap,int index,long productOrgId) {
        getModel().setValue("prolinenum",productlineid,index);
        getModel().setValue("date",date,index);
        // Only the calendar values 1 and 2 count as working days; an empty string or any other
        // value yields a rest day.
        boolean isWorkday = "1".equals(workDay) || "2".equals(workDay);
        getModel().setValue("isworkday", isWorkday,index);
        getModel().setItemValueByID("productorg",productOrgId,index);
        // Class system and slots are filled only for a working day on a line with a rule; rest
        // days get no workhour here.
        if(pdctrule!=null && isWorkday){
            // The rule's shiftwork id is a class system id, read through the cache because many
            // rows share the same one.
            DynamicObject classDyn = BusinessDataServiceHelper.loadSingleFromCache(pdctrule.getLong("shiftwork.id"),"mpdm_classsystem");
            getModel().setValue("classsystem",classDyn,index);
            // 查询班次 班次分录信息
            List<DynamicObject> list = classMap.get(pdctrule.getLong("shiftwork.id"));
            BigDecimal sum = new BigDecimal(0);
            if(list!=null && list.size()>0){
                getModel().setEntryCurrentRowIndex(parentEntryKey,index);
                DynamicObjectCollection subEntry = getModel().getEntryRowEntity(parentEntryKey,index).getDynamicObjectCollection(childEntryKey);

                for(DynamicObject shiftclass : list){
                    DynamicObject row = subEntry.addNew();
                    // shiftClassMap turns the slot's shift id into the loaded shift object; an id
                    // with no match leaves the field null.
                    row.set("shitfwork",shiftClassMap.get(shiftclass.get("entryentity.workshift.id")));
                    row.set("workstarttime",shiftclass.get("entryentity.workstarttime"));
                    row.set("workendtime",shiftclass.get("entryentity.workendtime"));
                    row.set("timenum",shiftclass.get("entryentity.worktime"));
                    sum = sum.add(shiftclass.getBigDecimal("entryentity.worktime"));
                    row.set("iscross",shiftclass.get("entryentity.iscrossday"));
                }
            }
            // workhour is the sum of slot hours, and zero when the class system has no slots.
            getModel().setValue("workhour",sum,index);
        }


    }

    /**
     * 按数据id或运算参数id查询已保存的日历数据
     * @return key->生产线id_日期
     * @param paramid
     */
    private Map<String,DynamicObject> getFormSavedData(List<Long> dataids,long paramid) {

        // Records match either by an id taken from the grid or by the current parameter id.
        QFilter filter = new QFilter("id", "in", dataids);
        filter.or(new QFilter("paramid", "=", paramid));
        DynamicObject[] objs = BusinessDataServiceHelper.load("mps_prodctcalandcapacity", "id,billno,prolinenum,date,isworkday,classsystem,workhour,material,shitfwork,workstarttime,workendtime,timenum,iscross",new QFilter[]{filter});
        Map<String,DynamicObject> map = new HashMap<>(16);
        for (DynamicObject obj : objs) {
            // Keyed by billno, which is the line id and date; if two records share a billno, the
            // one loaded last wins.
            map.put(obj.getString("billno"),obj);
        }
        return map;
    }

    /**
     * @Description 通过微服务查询每条生产线指定日期的日历信息
     * @param productStartTime 时间参数：各生产线开始时间
     * @param planDay 时间参数：计算天数
     * @ruturn {"workdateentry":{"yyyy-MM-dd":"1", ...}}
     */
    private Map<Long, JSONObject> getWorkDayInfo(Set<Long> productLineIds, Date productStartTime,int planDay) {
        // The window starts the day before the start date and runs planDay days past that day:
        // start day D with 7 plan days queries D-1 through D+6.
        Calendar cal = Calendar.getInstance();
        cal.setTime(productStartTime);
        cal.add(Calendar.DATE,-1); //前一天
        productStartTime = cal.getTime();
        cal.add(Calendar.DATE,planDay);
        // 生产线id：日期与工作日类型
        Map<Long, JSONObject> map = new HashMap<>(16);
        logger.info("调用生产日历微服务：");
        for (Object productLineId : productLineIds) {
            logger.info("生产线id: " + productLineId.toString());
            // One service call per line; the arguments are the line id, two fixed codes, a null
            // and the two window bounds.
            JSONObject jsonObject = (JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm",
                    "ICalendarService", "getCalendarData",
                    new Object[]{((Long) productLineId).longValue(), "C", "A", null, productStartTime, cal.getTime()});
            // A failed call only logs the message and leaves the line out of the map, so all its
            // days become rest days in fillData.
            if (!jsonObject.getBoolean("issuccessful")) {
                logger.info("查询为空，原因：" + jsonObject.getString("msg"));
                continue;
            }
            JSONArray dataArr = jsonObject.getJSONArray("data");
            // Only the first data element is used; its workdateentry maps yyyy-MM-dd strings to
            // day type codes.
            map.put((Long) productLineId, dataArr.getJSONObject(0).getJSONObject("workdateentry"));
        }
        logger.info("调用生产日历微服务: 调用结束");
        return map;
    }

    /**
     * 查询班次 班次详情
     * @param pdctrules 生产线：排产规则
     * @return 班次系统详情
     */
    private Map<Long, List<DynamicObject>> queryClassSystem(Map<Long, DynamicObject> pdctrules) {
        if (pdctrules == null || pdctrules.size() == 0) {
            return new HashMap<>(2);
        }
        Set<Long> classids = new HashSet<>(16);
        // The rule's shiftwork field holds a class system id, so one query covers every class
        // system in use.
        pdctrules.values().forEach(t->classids.add(t.getLong("shiftwork.id")));

        QFilter filter = new QFilter("id", "in", classids);
        DynamicObjectCollection mpdm_classsystem = QueryServiceHelper.query("mpdm_classsystem", "id,entryentity.workshift.id,entryentity.workstarttime,entryentity.workendtime,entryentity.worktime,entryentity.iscrossday", new QFilter[]{filter});
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject obj : mpdm_classsystem) {
            // Groups the flattened entry rows by class system id, one list element per shift slot.
            List<DynamicObject> list = map.computeIfAbsent(obj.getLong("id"), (f -> {
                return new ArrayList<DynamicObject>(5);
            }));
            list.add(obj);
        }
        return map;

    }

    /**
     * @Description 查询排产规则记录
     * prolinenum生产线，shiftwork=班次
     * @param productLineIds 生产线集合
     */
    private Map<Long, DynamicObject> queryProductLineRule(List<Object> productLineIds) {

        QFilter filter = new QFilter("prolinenum.id", "in", productLineIds);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // Sorted newest audit first, so the loop keeps the latest audited rule for each line and
        // skips the older ones.
        DynamicObjectCollection query = QueryServiceHelper.query("mps_prolineruledef", "prolinenum.id,shiftwork.id,auditortime", filter.toArray(),"auditortime desc");

        Map<Long, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject obj : query) {
            DynamicObject dynamicObject = map.get(obj.getLong("prolinenum.id"));
            if(dynamicObject!=null){
                continue;
            }
            // 排产规则
            map.put(obj.getLong("prolinenum.id"),obj);
        }

        return map;
    }


    /**
     * 查询当前组织下所有的启用状态的生产线
     * @param productOrgId 生产组织id
     * @return 生产线id集合
     */
    private List<Object> queryProductLine(long productOrgId) {
        // 生产组织
        QFilter filter;
        // Starts from the org's base data filter, then narrows it to status C and enabled.
        filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", productOrgId);
        // 状态等于C,且启用
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // Only primary keys are returned; they become the production line ids.
        return QueryServiceHelper.queryPrimaryKeys("mpdm_workcentre", filter.toArray(), null, -1);
    }


    // 校验各行班次分录的时间段不存在重叠
    private StringBuilder checkSaveBefore() {
        // Builds one message line per parent row with overlapping slots; an empty result lets the
        // save proceed.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(parentEntryKey);
        int pIndex=0;

        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : entryEntity) {
            // Rows already saved and unchanged since are skipped; pIndex still advances so
            // messages quote the row's 1-based position in the grid.
            if((!row.getBoolean("ismodif")) && row.getLong("dataid") >0){ // 若无修改，不用校验
                pIndex++;
                continue;
            }
            DynamicObjectCollection  subEntry= row.getDynamicObjectCollection(childEntryKey);
            // 子分录
            Set<Integer> set = new HashSet<>(8);
            // Each pair of slots i<j is compared once; the set collects the 1-based slot numbers
            // involved, so a slot in several overlaps is listed once.
            for (int i = 0; i < subEntry.size(); i++) {
                DynamicObject subRow_i = subEntry.get(i);
                // Slot times are parsed as whole seconds of the day.
                int workstarttime = Integer.parseInt(subRow_i.get("workstarttime").toString()); // 开始时间
                int workendtime = Integer.parseInt(subRow_i.get("workendtime").toString()); // 结束时间
                boolean iscrossDay = subRow_i.getBoolean("iscross"); // 是否跨天

                for (int j = i+1; j < subEntry.size(); j++) {
                    DynamicObject subRow_j = subEntry.get(j);

                    int start = Integer.parseInt(subRow_j.get("workstarttime").toString()); // 开始时间
                    int end = Integer.parseInt(subRow_j.get("workendtime").toString()); // 结束时间
                    boolean iscross = subRow_j.getBoolean("iscross"); // 是否跨天

                    // Three cases are tested: one slot crosses midnight and the other does not
                    // (compareDay1), neither crosses (compareDay2), or both cross; for example
                    // 28800-43200 against 39600-50400 gives max 39600 <= min 43200 in compareDay2,
                    // so both slots are flagged.
                    if(compareDay1(workstarttime,workendtime,iscrossDay,iscross,start,end)
                            || compareDay2(workstarttime,workendtime,iscrossDay,iscross,start,end)
                            || (iscross && iscrossDay)){//都是跨天，则一定冲突
                        set.add(i+1);
                        set.add(j+1);
                    }
                }

            }

            if(set.size() >0){
                // The message gives the parent row number and the set of clashing slot numbers,
                // such as row 3 with [1, 2].
                sb.append(
                        String.format(ResManager.loadKDString("第%1s行日历详情的班次能力第%2s行分录存在时间段重叠；\r\n", "ProductCalAndCapacityFormPlugin_0", "mmc-mps-formplugin", new Object[0]), pIndex + 1 + "",set));
            }

            pIndex++;

        }
        return sb;
    }

    /**
     *
     * @param workStartTime   开始时间 1
     * @param workEndTime     结束时间 1
     * @param isCrossDay    是否跨天 1
     * @param cross     是 是否跨天 2
     * @param start     开始时间 2
     * @param end       结束时间 2
     * @return
     */
    private boolean compareDay1(int workStartTime, int workEndTime, boolean isCrossDay, boolean cross, int start, int end) {
        //  1不跨天，2跨天  || 1跨天，2不跨天 && 1、2 日期横向上重复
        return ((!isCrossDay && cross) || (isCrossDay && !cross))
                && ( workStartTime<=end || workEndTime>=start);
    }


    /**
     * 工作日时间横向重合
     * @param workStartTime   开始时间 1
     * @param workEndTime     结束时间 1
     * @param isCrossDay    是否跨天 1
     * @param cross     是 是否跨天 2
     * @param start     开始时间 2
     * @param end       结束时间 2
     * @return
     */
    private boolean compareDay2(int workStartTime, int workEndTime, boolean isCrossDay, boolean cross, int start, int end) {
        //  都 不跨天 && 1、2 日期横向上重复
        return (!isCrossDay && !cross) && ( Math.max(workStartTime,start) <= Math.min(workEndTime,end));
    }

    /**
     * 保存动作事件
     * 只保存已修改或尚未关联已保存数据id的行，每行生成新的数据，保存成功后回写其id并删除原有数据
     */
    private void toSaveDate(){
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(parentEntryKey);

        List<DynamicObject> needSave = new ArrayList<>(10);
        List<Integer> needSaveRows = new ArrayList<>(10);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The parameter id is stamped on every record, which is how getFormSavedData finds them
        // again on refresh.
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject row = entryEntity.get(i);
            long dataid = row.getLong("dataid");// 不大于0意味着不存在
            // Rows edited since loading or never saved get a new record; unchanged saved rows are
            // skipped, matching the rule in checkSaveBefore.
            if(row.getBoolean("ismodif") || dataid<=0){
                DynamicObject newObj = getNewObj();
                setNewData(row,newObj,sdf,paramid);
                needSaveRows.add(i);
                needSave.add(newObj);
            }

        }
        if(needSave.size()>0){
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright","true");// 没有权限也需要保存
           // All new records go to mps_prodctcalandcapacity in one batch save.
           OperationResult operationResult= OperationServiceHelper.executeOperate("save","mps_prodctcalandcapacity",needSave.toArray(new DynamicObject[0]),operateOption);
           // 保存成功的行回写新数据id并清除修改标识，其原有数据删除；保存失败的行保持原样
           List<Long> replacedIds = new ArrayList<>(10);
           for (int k = 0; k < needSave.size(); k++) {
               int i = needSaveRows.get(k);
               long oldId = entryEntity.get(i).getLong("dataid");
               if (operationResult.getSuccessPkIds().contains(needSave.get(k).getPkValue())) {
                   if (oldId > 0) {
                       replacedIds.add(oldId);
                   }
                   getModel().setValue("dataid",needSave.get(k).getLong("id"),i);
                   getModel().setValue("ismodif",false,i);
               }
           }
           if (replacedIds.size() > 0) {
               DeleteServiceHelper.delete("mps_prodctcalandcapacity", new QFilter[]{new QFilter("id", "in", replacedIds)});
           }
           if(!operationResult.isSuccess()){
               String msg = ResManager.loadKDString("保存失败：",
                       "ProductCalAndCapacityFormPlugin_4", "mmc-mps-formplugin", new Object[0]);
               List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
               StringBuilder sb = new StringBuilder();
               // Each error or validation message goes on its own line after the failure heading.
               allErrorOrValidateInfo.forEach(t->sb.append(t.getMessage()).append("\r\n"));
               getView().showErrorNotification(msg+"\r\n"+sb);
           }else{
               getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ProductCalAndCapacityFormPlugin_3", "mmc-mps-formplugin", new Object[0]));
           }

        }else{
            // When no row needed writing, success is still reported.
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ProductCalAndCapacityFormPlugin_3", "mmc-mps-formplugin", new Object[0]));
        }
    }

    private void setNewData(DynamicObject row,DynamicObject newObj,SimpleDateFormat sdf,long paramid){
        DynamicObject prolinenum = row.getDynamicObject("prolinenum");
        Date date = row.getDate("date");
        // A row with no line uses 0, so its billno starts with 0_.
        long plid = prolinenum == null ? 0 : prolinenum.getLong("id");
        // Line id 1001 on a given day gives a billno of 1001_ followed by the yyyy-MM-dd date, the
        // same key fillData looks up.
        String number = plid + "_" + sdf.format(date);
        newObj.set("billno",number);
        newObj.set("prolinenum",plid);
        newObj.set("date",date);
        newObj.set("isworkday",row.get("isworkday"));
        newObj.set("classsystem",row.get("classsystem"));
        newObj.set("workhour",row.get("workhour"));
        newObj.set("material",row.get("material"));
        newObj.set("paramid",paramid);
        DynamicObjectCollection entryentity = newObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection dynamicObjectCollection = row.getDynamicObjectCollection(childEntryKey);
        for (int j = 0; j < dynamicObjectCollection.size(); j++) {
            DynamicObject subRow = dynamicObjectCollection.get(j);
            DynamicObject dynamicObject = entryentity.addNew();
            // Child rows are numbered from 1 in grid order.
            dynamicObject.set("seq", (j + 1));
            dynamicObject.set("shitfwork", subRow.get("shitfwork"));
            dynamicObject.set("workstarttime", subRow.get("workstarttime"));
            dynamicObject.set("workendtime", subRow.get("workendtime"));
            dynamicObject.set("timenum", subRow.get("timenum"));
            dynamicObject.set("iscross", subRow.get("iscross"));
        }

    }

    /**
     * 生成一个新的id，不存在的
     */
    private DynamicObject getNewObj(){
        // Builds a fresh object with a newly generated global id, the creation time, the current
        // user as creator and a bill status of A.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("mps_prodctcalandcapacity");
        dynamicObject.set("id", DB.genGlobalLongId());
        dynamicObject.set("createtime",new Date());
        dynamicObject.set("creator", UserServiceHelper.getCurrentUserId());
        dynamicObject.set("billstatus","A");
        return dynamicObject;
    }

}
