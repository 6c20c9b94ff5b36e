/*
 * Limits the work center picker on the capacity form to work centers that already have a capacity
 * record in mps_wc_capability, and warns the user when none exist.
 */
package kd.mmc.mps.formplugin.capability;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产能维护单据模型-前端插件
 *
 */
public class ProdUphEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final BasedataEdit basedataEdit = this.getControl("workcenter");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        if(beforeF7SelectEvent.getProperty().getName().equals("workcenter")){
            //已维护产能的工作中心
            DynamicObjectCollection collection = QueryServiceHelper.query("mps_wc_capability","workcenter", new QFilter("workcenter","is not null","").toArray());
            // Collecting into a set removes duplicates when one work center has several capacity
            // records.
            Set<Object> workcenterIds = collection.stream().map(c -> c.get("workcenter")).collect(Collectors.toSet());

            // With no ids it shows the tip and cancels the picker, so no work center is offered.
            if(workcenterIds.isEmpty()){
                String msg = ResManager.loadKDString("工作中心未维护工作中心产能，请先维护工作中心产能数据。",
                        "ProdUphEdit_1", "mmc-mps-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            final ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Adds the id restriction to the picker list's existing filters rather than replacing
            // them.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", workcenterIds));
        }

    }

}
