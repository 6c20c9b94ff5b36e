// Stand-in for the host platform: the configured caption of a form.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String formId;
    private LocaleString caption;

    public FormConfig(String formId, String caption) {
        this.formId = formId;
        this.caption = new LocaleString(caption);
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        host.Meta m = host.Meta.of(formId);
        return m == null ? formId : m.entity;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
