// Stand-in for the host platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((host.View) view).mustInput(key, mustInput);
    }

    public String getFieldKey() {
        return key;
    }
}
