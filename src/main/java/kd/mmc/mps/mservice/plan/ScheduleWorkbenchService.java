/*
 * Declares the steps of the manual scheduling workbench that an extension may replace;
 * ScheduleWorkbenchServiceImpl supplies the default for each one. In that default,
 * getSelectMergeKey finds the selected order, getOrderDyn loads it, and the set… methods copy its
 * values onto a plan row or detail model.
 */
package kd.mmc.mps.mservice.plan;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.mmc.mps.common.model.ManualScheduleDetailModel;

/**
 * The steps of the manual scheduling workbench an extension (MPS_SCHEDULEWORKBENCH_EXT) may
 * replace: the order behind a calendar cell, the plan values taken from it, extra columns, fields
 * and filters.
 */
public interface ScheduleWorkbenchService {
    String validatepropertyChanged(IFormView view, PropertyChangedArgs args);

    /**
     * The default returns null when no order row is selected; getOrderDyn takes this key to find
     * the order.
     */
    String getSelectMergeKey(IFormView view);

    DynamicObject getOrderDyn(IFormView view, String mergeKey);

    DynamicObject getOrderMaterial(IFormView view, DynamicObject orderDyn);

    void setTempPlanMatInfo(IFormView view, DynamicObject orderDyn, DynamicObject tempEntryDyn);

    void setDetailModelMatInfo(IFormView view, DynamicObject orderDyn, ManualScheduleDetailModel detailModel);

    /**
     * The default fills the keys scheduleQty, remark and customValue; scheduleQty is null when the
     * typed value is blank.
     */
    Map<String, Object> getScheduleInfo(IFormView view, PropertyChangedArgs args);

    List<EntryFieldGroupAp> addNonWorkingDayGroups(String key);

    List<EntryFieldGroupAp> addHandleWeekDimension(String key);

    List<EntryFieldGroupAp> addHandleNormalDimension();

    List<String> getOrderDetailExtFields();

    void setDataEntity(DynamicObjectCollection rows);

    List<QFilter> setOrderQfilter(IFormView view);

    /**
     * In the default, variables carry mergekey, date and subtract as text; subtract is added to
     * the date column and the scheduled total of each row with that merge key.
     */
    void updateScheduleQty(IFormView orderView, Map<String, String> variables);
}
