// Replacement for the outside MRP module's calculation-log form plug-in: shows the log record of
// the entity getLogEntity() names, for the form's primary key or its custom param "id".
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CaculateLogEdit extends AbstractBillPlugIn {
    protected String getLogEntity() {
        return "mrp_caculate_log";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object id = getView().getFormShowParameter() instanceof BillShowParameter
                ? ((BillShowParameter) getView().getFormShowParameter()).getPkId() : null;
        if (id == null) {
            id = getView().getFormShowParameter().getCustomParam("id");
        }
        if (id == null) {
            return;
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(id)), getLogEntity());
        getModel().beginInit();
        for (IDataEntityProperty p : getModel().getDataEntityType().getProperties()) {
            if (log.getDynamicObjectType().getProperty(p.getName()) != null && !(log.get(p.getName()) instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                getModel().setValue(p.getName(), log.get(p.getName()));
            }
        }
        getModel().endInit();
        getView().updateView();
    }
}
