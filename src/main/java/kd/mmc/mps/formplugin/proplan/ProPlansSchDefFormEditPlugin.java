/*
 * Narrows the two base-data pickers to records tied to the entity object numbered
 * mps_unscheduledorders, and keeps planlockdays within 0 to plandays. The planlockdays range is
 * pushed into the control metadata both after data binding and whenever plandays changes, and a
 * value above plandays is lowered to it. When ordermodel changes, entryentity is rebuilt from the
 * mrp_resource_dataconfig records whose cgnumber equals the chosen model's id. beforeF7Select only
 * receives events because registerListener attached this plugin to both pickers first.
 */
package kd.mmc.mps.formplugin.proplan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划主计划界面插件
 */
public class ProPlansSchDefFormEditPlugin  extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Attaches this plugin as the pre-selection listener of both pickers; the casts require both
     * controls to be BasedataEdit fields.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        //"需求的订单模型"
        BasedataEdit ordermodel = (BasedataEdit)this.getControl("ordermodel");
        ordermodel.addBeforeF7SelectListener(this);
        BasedataEdit requirepriomodel = (BasedataEdit)this.getControl("requirepriomodel");
        requirepriomodel.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 获取执行事件及传入值
        Control con = (Control) evt.getSource();
        // The control key decides which filter is added; any other picker passes through
        // unchanged.
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (StringUtils.equals(key, "ordermodel")) {
            // The lookup result is dereferenced on the next line without a check, so an entity
            // object with this number must exist.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter[] {new QFilter("number","=","mps_unscheduledorders")});
            QFilter qFilter = new QFilter("businessentity.id", "=", dynamicObject.get("id"));
            // Only requests whose source method is getLookUpList get the extra fieldtype filter,
            // matched against the app id of this form's show parameter.
            if("getLookUpList".equals(evt.getSourceMethod())) {
                evt.addCustomQFilter(new QFilter("fieldtype","=",this.getView().getFormShowParameter().getAppId()));
            }
            // Adding to the list filter parameters limits the popup to ordermodel records whose
            // businessentity is that entity object.
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        } else if (StringUtils.equals(key, "requirepriomodel")) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter[] {new QFilter("number","=","mps_unscheduledorders") });
            // Same entity object as above, but requirepriomodel records are matched on demandbill
            // instead of businessentity.
            QFilter qFilter = new QFilter("demandbill.id", "=", dynamicObject.get("id"));
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * Runs after the model is loaded, so a stored plandays sets the planlockdays range before the
     * user edits anything.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Integer plandays = (Integer) this.getView().getModel().getValue("plandays");
        // An empty plandays is treated as 0, which makes the allowed range 0 to 0.
        if (plandays == null) {
            plandays = 0;
        }
        Map<String, Object> item = new HashMap<>(2);
        item.put("min", 0);
        item.put("max", plandays);
        item.put("maxm", "]");
        Map<String, Object> params = new HashMap<>(2);
        params.put("item", item);
        this.getView().updateControlMetadata("planlockdays", params);
        Integer planlockdays = (Integer) this.getView().getModel().getValue("planlockdays");
        // plandays is never null here because of the default above. Example: plandays 10 and a
        // stored planlockdays of 15 gives planlockdays 10; an empty planlockdays is left alone.
        if (plandays != null && planlockdays != null) {
            if (plandays < planlockdays) {
                this.getView().getModel().setValue("planlockdays", plandays);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change-set entry is read, so the handler acts on a single changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(proName, "planlockdays")) {
            Object plandays = this.getModel().getValue("plandays");
            // Without plandays, a positive planlockdays is rejected with a tip and cleared. Zero,
            // negative or empty values are kept.
            if (plandays == null) {
                if (newValue != null && (Integer) newValue > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先输入计划编制天数。", "ProPlansSchDefFormEditPlugin_1", "mmc-mps-formplugin"));
                    this.getModel().setValue("planlockdays", null);
                }
            }
        } else if (StringUtils.equals(proName, "plandays")) {
            // Clearing plandays shrinks the range to 0 to 0. Any positive planlockdays is then
            // lowered to 0 below.
            if (newValue == null) {
                newValue = 0;
            }
            Map<String, Object> item = new HashMap<>(2);
            item.put("min", 0);
            item.put("max", newValue);
            item.put("maxm", "]");
            Map<String, Object> params = new HashMap<>(2);
            params.put("item", item);
            this.getView().updateControlMetadata("planlockdays", params);
            Integer planlockdays = (Integer) this.getModel().getValue("planlockdays");
            Integer plandays = (Integer) newValue;
            // Example: plandays changed from 20 to 12 while planlockdays is 15 gives a tip, and
            // planlockdays becomes 12.
            if (plandays != null && planlockdays != null) {
                if (plandays < planlockdays) {
                    this.getView().showTipNotification(ResManager.loadKDString("计划锁定天数不能大于计划编制天数。", "ProPlansSchDefFormEditPlugin_2", "mmc-mps-formplugin"));
                    this.getModel().setValue("planlockdays", newValue);
                }
            }
        } else if (StringUtils.equals(proName, "ordermodel")) {
            if (newValue != null) {
                // Any new model discards all existing entry rows before rebuilding, so rows never
                // mix two models.
                this.getModel().deleteEntryData("entryentity");
                DynamicObject model = (DynamicObject)newValue;
                QFilter cgnumberfilter =  new QFilter("cgnumber", "=", model.get("id"));
                DynamicObjectCollection resourceDataconfig = QueryServiceHelper.query("mrp_resource_dataconfig", "id,number,name", new QFilter[] {cgnumberfilter});
                if (resourceDataconfig != null && resourceDataconfig.size() > 0){
                    // ids and names are collected in the same query order, so position i in both
                    // lists describes the same config record.
                    List<Object> ids = resourceDataconfig.stream().map( obj ->  obj.get("id")).collect(Collectors.toList());
                    List<String> nameds = resourceDataconfig.stream().map( obj ->  obj.getString("name")).collect(Collectors.toList());
                    // The entry was just emptied, so the returned row indexes are used directly as
                    // positions in the two lists.
                    int[] indexs = this.getModel().batchCreateNewEntryRow("entryentity", resourceDataconfig.size());
                    for (int index:indexs){
                        this.getModel().setValue("datasourcenum",ids.get(index),index);
                        this.getModel().setValue("sourcedocumenttype",nameds.get(index),index);
                    }
                }

            } else {
                // Clearing ordermodel only empties the entry and adds no rows.
                this.getModel().deleteEntryData("entryentity");
            }
        }
    }
}
