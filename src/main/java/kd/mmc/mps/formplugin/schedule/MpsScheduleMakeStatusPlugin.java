/*
 * Dialog logic that gathers a radio-group choice and, only when that choice is "2", a required
 * "renturnreason" text. The panel "flexpanelap2" holding the reason starts hidden after binding
 * and is toggled by propertyChanged. When the "markstatus" operation finishes, the chosen values
 * go into a map that is serialized to Base64 and handed back to the parent view.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MpsScheduleMakeStatusPlugin extends AbstractFormPlugin {

    private static final String MARKSTATUS = "markstatus";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The reason panel starts hidden, and only propertyChanged shows it again.
        getView().setVisible(false, "flexpanelap2");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate op = (FormOperate)afterDoOperationEventArgs.getSource();
        String key = op.getOperateKey();
        if(MARKSTATUS.equals(key)) {
            Object radiogroupfield = getModel().getValue("radiogroupfield");
            Map<String,Object> returnMessage = new HashMap<>(8);
            returnMessage.put("radiogroupfield",radiogroupfield);
            // The reason is added only for "2", so the parent gets one key otherwise and two in
            // that case, and must decode the Base64 string to read either.
            if("2".equals(radiogroupfield)) {
                Object renturnreason = getModel().getValue("renturnreason");
                returnMessage.put("renturnreason",renturnreason);
            }
            getView().returnDataToParent(SerializationUtils.serializeToBase64(returnMessage));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("radiogroupfield".equals(name)) {
            // Only the first change-set entry is read; any value other than "2", including null,
            // hides the panel and drops the must-input flag, so the hidden reason field is no
            // longer required.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if("2".equals(newValue)) {
                getView().setVisible(true, "flexpanelap2");
                TextEdit textEdit = (TextEdit)this.getControl("renturnreason");
                textEdit.setMustInput(true);
            }else {
                getView().setVisible(false, "flexpanelap2");
                TextEdit textEdit = (TextEdit)this.getControl("renturnreason");
                textEdit.setMustInput(false);
            }
        }
    }
}
