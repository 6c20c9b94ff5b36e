/*
 * Keeps each row of a production change-rule entry grid consistent: a before product and an after
 * product, each with a type, a number reference and a name copied from that reference.
 * afterBindData fills the name columns from the loaded references, and propertyChanged reacts to
 * edits. A changed type clears that side's reference and name, while a changed reference refreshes
 * its name. On a reference change, checkSameNum is called first; it rejects a before and after
 * reference with the same id, clearing the changed reference and showing an error, and the caller
 * then clears the name.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class ProdPlanChangeRulesEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The names are written directly onto the loaded row objects rather than through the
        // model, so the updateView after the loop is what makes them appear in the grid.
        DynamicObjectCollection entryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject prepronum = dynamicObject.getDynamicObject("prepronum");
            // The containsKey check skips referenced objects whose type has no name property,
            // leaving the name column as loaded.
            if (prepronum != null && prepronum.getDataEntityType().getProperties().containsKey("name")) {
                dynamicObject.set("preproname", prepronum.get("name"));
            }
            DynamicObject afterpronum = dynamicObject.getDynamicObject("afterpronum");
            if (afterpronum != null && afterpronum.getDataEntityType().getProperties().containsKey("name")) {
                dynamicObject.set("afterproname", afterpronum.get("name"));
            }
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String proName = e.getProperty().getName();
        // Only the first change set entry is read, so the row index and new value always come from
        // the first changed row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(proName, "preprotype")) {

            // A changed type makes the chosen product reference invalid, so number and name are
            // cleared together inside beginInit/endInit and the grid is then redrawn to show the
            // cleared cells.
            getModel().beginInit();
            getModel().setValue("prepronum", null, rowIndex);
            getModel().setValue("preproname", null, rowIndex);
            getModel().endInit();
            this.getView().updateView("entryentity");
        } else if (StringUtils.equals(proName, "afterprotype")) {
            getModel().beginInit();
            getModel().setValue("afterpronum", null, rowIndex);
            getModel().setValue("afterproname", null, rowIndex);
            getModel().endInit();
            this.getView().updateView("entryentity");

        } else if (StringUtils.equals(proName, "prepronum")) {
            // checkSameNum also returns true for a null value, so the short-circuit below never
            // reads properties from a cleared reference.
            boolean isSameNum = checkSameNum(rowIndex, proName, newValue);
            DynamicObject prepronum = (DynamicObject) newValue;
            if (!isSameNum && prepronum.getDataEntityType().getProperties().containsKey("name")) {
                getModel().setValue("preproname", prepronum.get("name"), rowIndex);
            } else {
                getModel().setValue("preproname", null, rowIndex);
            }
        } else if (StringUtils.equals(proName, "afterpronum")) {
            boolean isSameNum = checkSameNum(rowIndex, proName, newValue);
            DynamicObject afterpronum = (DynamicObject) newValue;
            if (!isSameNum && afterpronum.getDataEntityType().getProperties().containsKey("name")) {
                getModel().setValue("afterproname", afterpronum.get("name"), rowIndex);
            } else {
                getModel().setValue("afterproname", null, rowIndex);
            }
        }
    }

    /**
     * Returns true when the new value is empty or equals the product on the other side of the row;
     * in the latter case the changed field is cleared and an error is shown.
     */
    private boolean checkSameNum(int rowIndex, String proName, Object newValue) {
        if (newValue != null) {
            // For example, if the row holds afterpronum_id 1001 and the user picks a before
            // product whose id is 1001, the ids match, prepronum is reset to null and true is
            // returned.
            Long newId = ((DynamicObject) newValue).getLong("id");
            if (StringUtils.equals("prepronum", proName)) {
                // The other side is read through its _id property and compared with equals, so two
                // boxed Long ids match by value.
                Long afterpronumId = (Long) getModel().getValue("afterpronum_id", rowIndex);
                if (afterpronumId != null && afterpronumId.equals(newId)) {
                    getModel().beginInit();
                    getModel().setValue("prepronum", null, rowIndex);
                    getModel().endInit();
                    this.getView().updateView("entryentity");
                    this.getView().showErrorNotification(ResManager.loadKDString("换产前产品不允许与换产后产品相同。", "ProdPlanChangeRulesEditPlugin_1", "mmc-mps-formplugin"));
                    return true;
                }
            } else {
                Long prepronumId = (Long) getModel().getValue("prepronum_id", rowIndex);
                if (prepronumId != null && prepronumId.equals(newId)) {
                    getModel().beginInit();
                    getModel().setValue("afterpronum", null, rowIndex);
                    getModel().endInit();
                    this.getView().updateView("entryentity");
                    this.getView().showErrorNotification(ResManager.loadKDString("换产后产品不允许与换产前产品相同。", "ProdPlanChangeRulesEditPlugin_0", "mmc-mps-formplugin"));
                    return true;
                }
            }
            // A non-null value whose id differs from the other side, or whose other side is empty,
            // is accepted.
            return false;
        }

        // An empty value counts as rejected, so the caller clears the name instead of reading one
        // from null.
        return true;
    }
}
