// Stand-in for the host platform: a column of an entry grid bound to a field; its runtime control
// is the editor of the field's kind.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<FieldEdit> {
    private Field field;
    private String lock = "";
    private String visible = "new,edit,view";
    private LocaleString width;
    private boolean fireUpdEvt;
    private String textAlign;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public FieldEdit buildRuntimeControl() {
        FieldEdit edit = field instanceof TextAreaField ? new TextAreaEdit()
                : field instanceof TextField ? new TextEdit() : field instanceof QtyField ? new QtyEdit() : new FieldEdit();
        return named(edit);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("dataIndex", getKey());
        map.put("editor", buildRuntimeControl().getClass().getSimpleName());
        map.put("lock", lock);
        map.put("visible", visible);
        map.put("width", width == null ? null : width.getLocaleValue());
        map.put("fireUpdEvt", fireUpdEvt);
        map.put("textAlign", textAlign);
        if (field instanceof QtyField) {
            map.put("unitField", ((QtyField) field).getUnitFieldId());
            map.put("dataScope", ((QtyField) field).getDataScope());
        }
        return map;
    }
}
