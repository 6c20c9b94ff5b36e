/*
 * Fills and maintains the object product name column of a mutex-rule entry grid. afterBindData
 * copies each row's objpronum name into objproname after loading. propertyChanged clears both
 * columns when objprotype changes and re-copies the name when objpronum changes, refreshing only
 * that cell.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ProdPlanMutexRulePlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Names are set straight onto the row objects, so the single updateView after the loop is
        // needed to show them.
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject objpronum = dynamicObject.getDynamicObject("objpronum");
            if (objpronum != null && objpronum.getDataEntityType().getProperties().containsKey("name")) {
                dynamicObject.set("objproname", objpronum.get("name"));
            }
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Changing the type invalidates the chosen product, so number and name are reset together
        // inside beginInit/endInit and the whole grid is redrawn.
        if (StringUtils.equals(proName, "objprotype")) {
            getModel().beginInit();
            getModel().setValue("objpronum", null, rowIndex);
            getModel().setValue("objproname", null, rowIndex);
            getModel().endInit();
            this.getView().updateView("entryentity");
        } else if (StringUtils.equals(proName, "objpronum")) {
            DynamicObject objpronum = (DynamicObject) newValue;
            // A cleared reference, or one whose type has no name property, empties the name
            // instead of leaving a stale value.
            if (objpronum != null && objpronum.getDataEntityType().getProperties().containsKey("name")) {
                getModel().setValue("objproname", objpronum.get("name"), rowIndex);
            } else {
                getModel().setValue("objproname", null, rowIndex);
            }
            // Only the changed cell is refreshed here, unlike the type branch, which redraws the
            // whole entry grid.
            this.getView().updateView("objproname", rowIndex);
        }
    }

}
