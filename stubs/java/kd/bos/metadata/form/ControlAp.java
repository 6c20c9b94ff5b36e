// Stand-in for the host platform: a layout item of a form: builds its runtime control and the
// metadata the client gets for it.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id == null ? key : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The control the form uses at run time for this item. */
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        return (T) named(new Control());
    }

    protected <C extends Control> C named(C control) {
        control.setKey(getKey());
        return control;
    }

    /** The item as the client gets it: id, key and header. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", getId());
        map.put("key", getKey());
        map.put("header", name == null ? null : name.getLocaleValue());
        return map;
    }
}
