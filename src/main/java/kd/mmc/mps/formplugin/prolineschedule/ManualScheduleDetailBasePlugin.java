/*
 * Base for the manual-schedule detail forms, with helpers that subclasses call to read the
 * calendar form's launch parameters and to run the schedule-workbench service through the
 * MPS_SCHEDULEWORKBENCH_EXT extension point. The launch parameters are strings: a JSON list of
 * work-calendar models, the product-line id and the param id. getShiftModelOfLine combines them to
 * find the shift behind a field key. The service wrappers each build a PluginProxy around
 * ScheduleWorkbenchServiceImpl and return whatever the callback stored, so null comes back
 * whenever the callback does not run.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.common.model.ManualScheduleDetailModel;
import kd.mmc.mps.common.model.ManualShiftModel;
import kd.mmc.mps.common.model.ManualWorkCalendarModel;
import kd.mmc.mps.mservice.plan.ScheduleWorkbenchService;
import kd.mmc.mps.mservice.plan.ScheduleWorkbenchServiceImpl;

public class ManualScheduleDetailBasePlugin extends AbstractFormPlugin{
    /**
     * Field-key suffixes for subclasses; getShiftModelOfLine reads only the first two
     * underscore-separated parts, so any of these suffixes after them doesn't change which shift
     * is found.
     */
    protected static String STORE_END_FLAG = "_store";
    protected static String SHOW_END_FLAG = "_show";
    protected static String LOADRATE_FLAG = "_loadrate";
    protected static String REMAININGCAPACITY_FLAG = "_remaincap";
    protected static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * Extension-point code passed to every PluginProxy.create call below, so each service wrapper
     * resolves through the same extension.
     */
    private static final String MPS_SCHEDULEWORKBENCH_EXT = "MPS_SCHEDULEWORKBENCH_EXT";

    /**
     * Finds the shift for a field key of the form date_shiftId[_suffix] on the current product
     * line, or returns null when no calendar models were passed or nothing matches.
     */
    protected ManualShiftModel getShiftModelOfLine( String fieldName){
        List<ManualWorkCalendarModel> calendarModelList = getManualWorkCalendarModel(this.getView().getFormShowParameter());
        if(CollectionUtils.isEmpty(calendarModelList)){
            return null;
        }

        // Only parts 0 and 1 are used; a key with no underscore throws
        // ArrayIndexOutOfBoundsException, and a non-numeric second part throws
        // NumberFormatException at parseLong.
        String[] split = fieldName.split("_");
        String dateStr = split[0];
        String classIdStr = split[1];
        // Unboxed from the Long parsed out of the productLineIdStr parameter, so a missing
        // parameter fails here with NumberFormatException.
        long productLineId = getProductLineId(this.getView().getFormShowParameter());
        long classId = Long.parseLong(classIdStr);
        Date date = ManualScheduleHelper.parseDate(dateStr, "yy/M/d");

        for (ManualWorkCalendarModel calendarModel : calendarModelList) {
            if (calendarModel.getProLineId() != productLineId){
                continue;
            }
            // The calendar model's date is held as epoch milliseconds, so the parsed date must
            // match it to the millisecond; any time-of-day difference skips the model.
            if (date.getTime() != calendarModel.getDate().longValue()){
                continue;
            }

            // The first shift whose id equals the key's shift id is returned, so duplicate shift
            // ids within a day resolve to the earliest in the list.
            for (ManualShiftModel shiftModel : calendarModel.getShiftModels()) {
                if (shiftModel.getShiftId() == classId){
                    return shiftModel;
                }
            }
        }

        return null;
    }

    /**
     * Returns the validation message from the extension service, or null if the callback is not
     * invoked; the AtomicReference carries the value out of the lambda, which can't assign a
     * local.
     */
    protected String validatepropertyChanged(IFormView view, PropertyChangedArgs e){
        AtomicReference<String> reference = new AtomicReference<>();
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        pluginProxy.callReplaceIfPresent(service -> {
            String msg =  service.validatepropertyChanged(view, e);
            reference.set(msg);
            return reference.get();
        });
        return reference.get();
    }

    /**
     * Same proxy pattern as validatepropertyChanged, returning the service's merge key for the
     * view's current selection.
     */
    protected String getSelectMergeKey(IFormView view) {
        AtomicReference<String> reference = new AtomicReference<>();
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        pluginProxy.callReplaceIfPresent(service -> {
            String selectMergeKey = service.getSelectMergeKey(view);
            reference.set(selectMergeKey);
            return reference.get();
        });
        return reference.get();
    }

    /**
     * Looks up the order object for a merge key through the service; typically fed by
     * getSelectMergeKey.
     */
    protected DynamicObject getOrderDyn(IFormView view, String mergeKey){
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<DynamicObject> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent(service -> {
            DynamicObject orderDyn = service.getOrderDyn(view, mergeKey);
            reference.set(orderDyn);
            return reference.get();
        });
        return reference.get();
    }

    /**
     * Resolves the material of an order object returned by getOrderDyn.
     */
    protected DynamicObject getOrderMaterial(IFormView view, DynamicObject orderDyn) {
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<DynamicObject> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent(service -> {
            DynamicObject orderMaterial = service.getOrderMaterial(view, orderDyn);
            reference.set(orderMaterial);
            return reference.get();
        });
        return reference.get();
    }

    /**
     * Lets the service fill material data of the order into tempEntryDyn; the callback returns
     * null because there is no result to pass back.
     */
    protected void setTempPlanMatInfo(IFormView view, DynamicObject orderDyn, DynamicObject tempEntryDyn) {
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        pluginProxy.callReplaceIfPresent(service -> {
            service.setTempPlanMatInfo(view, orderDyn, tempEntryDyn);
            return null;
        });
    }

    /**
     * Same as setTempPlanMatInfo but writes onto a ManualScheduleDetailModel instead of a
     * DynamicObject.
     */
    protected void  setDetailModelMatInfo(IFormView view, DynamicObject orderDyn, ManualScheduleDetailModel detailModel) {
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        pluginProxy.callReplaceIfPresent(service -> {
            service.setDetailModelMatInfo(view, orderDyn, detailModel);
            return null;
        });
    }

    /**
     * Returns the service's schedule-info map for a property change, or null when the callback
     * does not run.
     */
    protected Map<String, Object> getScheduleInfo(IFormView view, PropertyChangedArgs args) {
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, MPS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<Map<String, Object>> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent(service -> {
            reference.set(service.getScheduleInfo(view, args));
            return reference.get();
        });
        return reference.get();
    }

    protected String getOpenType() {
        return (String) this.getView().getFormShowParameter().getCustomParam("openType");
    }

    /**
     * Parses the paramIdStr launch parameter, which the line form sets from the workspace param
     * id; throws NumberFormatException if it is absent.
     */
    protected Long getParamId( FormShowParameter showParameter) {
        String paramIdStr = (String)showParameter.getCustomParam("paramIdStr");
        return Long.parseLong(paramIdStr);
    }

    /**
     * Deserialises the JSON list stored under ManualWorkCalendarModel.
     */
    protected List<ManualWorkCalendarModel> getManualWorkCalendarModel( FormShowParameter showParameter){
        String paramString = (String)showParameter.getCustomParam("ManualWorkCalendarModel");
        return SerializationUtils.fromJsonStringToList(paramString, ManualWorkCalendarModel.class);
    }

    protected Long getProductLineId( FormShowParameter showParameter) {
        String productLineIdStr = (String)showParameter.getCustomParam("productLineIdStr");
        return Long.parseLong(productLineIdStr);
    }
}
