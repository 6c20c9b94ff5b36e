/*
 * Base form plugin that registers itself as the F7 selection listener on the given base-data
 * fields. beforeF7Select does nothing here, so subclasses override it to act on selections.
 */
package kd.mmc.mps.formplugin.orderpool;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OrderPoolBaseEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    public void addBeforeF7SelectListener(String... ctrls){
        for (String ctrlkey : ctrls) {
            Control control = this.getView().getControl(ctrlkey);
            // Keys that are missing or not base-data fields are skipped, since instanceof is false
            // for null.
            if (!(control instanceof BasedataEdit)) {
                continue;
            }
            BasedataEdit bcCtrl = (BasedataEdit)control;
            bcCtrl.addBeforeF7SelectListener(this);
        }
    }

}
