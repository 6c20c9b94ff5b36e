/*
 * Narrows the group picker on a mutex rule form: when the header type is "B", the group list opens
 * in single-select mode, otherwise its own selection mode is kept. The listener registered in
 * registerListener is what makes beforeF7Select run for the group field.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 互斥规则控制编辑页面
 */
public class MutexRulesPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = this.getView().getControl("group");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "group")) {
            if ("B".equals(this.getModel().getValue("type"))) {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.setMultiSelect(false);
            }
        }
    }
}
