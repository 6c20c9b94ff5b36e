package kd.mmc.mps.mservice.plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.mps.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.mps.common.model.ManualScheduleDetailModel;

/**
 * The workbench's own steps, used when no extension replaces them. A calendar form sits in the
 * line form inside the order form; the order form's parent (the workspace) keeps the run (ctxid).
 */
public class ScheduleWorkbenchServiceImpl implements ScheduleWorkbenchService {

    @Override
    public String validatepropertyChanged(IFormView view, PropertyChangedArgs args) {
        return null;
    }

    /** The merge key of the order row selected in the order form; null when none is selected. */
    @Override
    public String getSelectMergeKey(IFormView view) {
        IFormView orderView = view.getParentView().getParentView();
        EntryGrid grid = orderView.getControl("entryentity");
        int[] rows = grid.getSelectRows();
        return rows.length == 0 ? null : (String) orderView.getModel().getValue("mergekey", rows[0]);
    }

    /** The first order (by demand date) of the merge key in the workspace's run; null when none. */
    @Override
    public DynamicObject getOrderDyn(IFormView view, String mergeKey) {
        QFilter filter = PlanWriteBackOrderHelper.workbenchOrderFilter(view, mergeKey);
        DynamicObject[] orders = BusinessDataServiceHelper.load("mps_unscheduledorders", "id,materiel,sourceunit,productorg,mergekey,entryentity.id",
                new QFilter[]{filter}, "demanddate");
        return orders.length == 0 ? null : orders[0];
    }

    @Override
    public DynamicObject getOrderMaterial(IFormView view, DynamicObject orderDyn) {
        return orderDyn == null ? null : orderDyn.getDynamicObject("materiel");
    }

    /** Material, unit, base unit and org of the order; a plan entered for an order writes back to it (its first entry). */
    @Override
    public void setTempPlanMatInfo(IFormView view, DynamicObject orderDyn, DynamicObject tempEntryDyn) {
        DynamicObject material = orderDyn.getDynamicObject("materiel");
        tempEntryDyn.set("materiel", material);
        tempEntryDyn.set("unit", orderDyn.getDynamicObject("sourceunit"));
        tempEntryDyn.set("baseunit", material.get("baseunit"));
        tempEntryDyn.set("productorg", orderDyn.getDynamicObject("productorg"));
        tempEntryDyn.set("datasource", SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue());
        tempEntryDyn.set("sourceorderid", orderDyn.getLong("id"));
        tempEntryDyn.set("sourceorderentryid", orderDyn.getDynamicObjectCollection("entryentity").stream().findFirst().map(row -> row.getLong("id")).orElse(0L));
    }

    @Override
    public void setDetailModelMatInfo(IFormView view, DynamicObject orderDyn, ManualScheduleDetailModel detailModel) {
        detailModel.setMaterialId(orderDyn.getLong("materiel.id"));
        detailModel.setMaterialNumber(orderDyn.getString("materiel.number"));
        detailModel.setUnitId(orderDyn.getLong("sourceunit.id"));
    }

    /** The typed quantity (null when blank); no remark or custom value of its own. */
    @Override
    public Map<String, Object> getScheduleInfo(IFormView view, PropertyChangedArgs args) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        Map<String, Object> info = new HashMap<>(4);
        info.put("scheduleQty", StringUtils.isBlank(newValue) ? null : new BigDecimal(newValue.toString().trim()));
        info.put("remark", null);
        info.put("customValue", null);
        return info;
    }

    @Override
    public List<EntryFieldGroupAp> addNonWorkingDayGroups(String key) {
        return new ArrayList<>();
    }

    @Override
    public List<EntryFieldGroupAp> addHandleWeekDimension(String key) {
        return new ArrayList<>();
    }

    @Override
    public List<EntryFieldGroupAp> addHandleNormalDimension() {
        return new ArrayList<>();
    }

    @Override
    public List<String> getOrderDetailExtFields() {
        return new ArrayList<>();
    }

    @Override
    public void setDataEntity(DynamicObjectCollection rows) {
    }

    @Override
    public List<QFilter> setOrderQfilter(IFormView view) {
        return new ArrayList<>();
    }

    /** Adds the change (subtract) to the date's column and the scheduled total of the merge key's row. */
    @Override
    public void updateScheduleQty(IFormView orderView, Map<String, String> variables) {
        IDataModel model = orderView.getModel();
        BigDecimal subtract = new BigDecimal(variables.get("subtract"));
        String date = variables.get("date");
        for (int row = 0; row < model.getEntryRowCount("entryentity"); row++) {
            if (StringUtils.equals((String) model.getValue("mergekey", row), variables.get("mergekey"))) {
                model.setValue(date, ((BigDecimal) model.getValue(date, row)).add(subtract), row);
                model.setValue("schduleqty", ((BigDecimal) model.getValue("schduleqty", row)).add(subtract), row);
            }
        }
    }
}
