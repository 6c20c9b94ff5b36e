/*
 * Edit form for substitution rules. Before save or submit, entry rows are sorted ascending by qty
 * and the grid is refreshed, so stored order follows quantity. The two group pickers exclude each
 * other: the after-group list hides groups already chosen in the multi-value before-group field,
 * and the before-group list hides the chosen after-group.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 替代规则档案编辑页面
 */
public class ProChangeRulesEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit afterGroupEdit = this.getView().getControl("aftergroup");
        afterGroupEdit.addBeforeF7SelectListener(this);
        BasedataEdit beforeGroupEdit = this.getView().getControl("beforegroup");
        beforeGroupEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        FormOperate operate = (FormOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObject obj = getModel().getDataEntity(true);
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
            // Sorts the data entity's collection in place before the operation runs, so rows with
            // qty 5, 1, 3 are stored as 1, 3, 5.
            col.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    return o1.getBigDecimal("qty").compareTo(o2.getBigDecimal("qty"));
                }
            });
            // Refreshes the grid so it shows the new row order.
            getView().updateView("entryentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "aftergroup")) {
            DynamicObjectCollection beforegroup = (DynamicObjectCollection) this.getModel().getValue("beforegroup");
            if (beforegroup != null) {
                Set<Long> ids = new HashSet<>();
                for (DynamicObject dynamicObject : beforegroup) {
                    // fbasedataid_id holds each selected group's id within the multi-value field.
                    ids.add(dynamicObject.getLong("fbasedataid_id"));
                }

                QFilter qFilter = new QFilter("id", "not in", ids);
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }

        }
        if (StringUtils.equals(fieldKey, "beforegroup")) {
            DynamicObject aftergroup = (DynamicObject) this.getModel().getValue("aftergroup");
            if (aftergroup != null) {
                Long afterGroupId =  aftergroup.getLong("id");
                // Excludes only the single group already set as after-group.
                QFilter qFilter = new QFilter("id", "!=", afterGroupId);
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }

        }
    }
}
