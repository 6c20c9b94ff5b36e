// Stand-in machinery: makes the control a key names, from the form's metadata and its fields.
package host;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public final class Controls {
    private static final Map<String, String> KINDS = Map.ofEntries(
            Map.entry("button", "kd.bos.form.control.Button"),
            Map.entry("label", "kd.bos.form.control.Label"),
            Map.entry("toolbar", "kd.bos.form.control.Toolbar"),
            Map.entry("entrygrid", "kd.bos.form.control.EntryGrid"),
            Map.entry("cardentry", "kd.bos.form.cardentry.CardEntry"),
            Map.entry("tab", "kd.bos.form.container.Tab"),
            Map.entry("container", "kd.bos.form.container.Container"),
            Map.entry("treeview", "kd.bos.form.control.TreeView"),
            Map.entry("search", "kd.bos.form.control.Search"),
            Map.entry("progressbar", "kd.bos.form.control.ProgressBar"),
            Map.entry("filtergrid", "kd.bos.form.control.FilterGrid"),
            Map.entry("custom", "kd.bos.ext.form.control.CustomControl"),
            Map.entry("billlist", "kd.bos.list.BillList"),
            Map.entry("filtercontainer", "kd.bos.filter.FilterContainer"),
            Map.entry("textedit", "kd.bos.form.field.TextEdit"),
            Map.entry("unitedit", "kd.bos.form.field.UnitEdit"),
            Map.entry("itemclassedit", "kd.bos.form.field.ItemClassEdit"),
            Map.entry("basedataedit", "kd.bos.form.field.BasedataEdit"));

    private Controls() {
    }

    static Control create(View view, String key) {
        String kind = view.meta == null ? null : view.meta.controls().get(key);
        if (kind == null && view.isList() && "billlistap".equals(key)) {
            kind = "billlist";
        }
        if (kind != null) {
            if (kind.startsWith("baritem")) {
                return new Control();
            }
            String cls = KINDS.get(kind);
            if (cls == null) {
                throw new IllegalArgumentException("unknown control kind " + kind + " of " + key);
            }
            return make(cls, view, key);
        }
        if (key.equals(view.param.getFormId())) {
            return new kd.bos.form.container.FormRoot();
        }
        MainEntityType type = view.model() == null ? (view.meta == null ? null : view.meta.dataType()) : view.model().getDataEntityType();
        if (type == null) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            IDataEntityProperty p = e.getValue().getProperty(key);
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                return new kd.bos.form.control.EntryGrid();
            }
            if (p != null && !"id".equals(key)) {
                Control c = make(editorOf(p).getName(), view, key);
                if (e.getValue() != type) {
                    c.setEntryKey(e.getKey());
                }
                return c;
            }
        }
        return null;
    }

    private static Control make(String cls, View view, String key) {
        try {
            Control c = (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
            c.setKey(key);
            c.setView(view);
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The class of the editor a field gets by its property. */
    private static Class<? extends FieldEdit> editorOf(IDataEntityProperty p) {
        if (p instanceof MulBasedataProp) {
            return kd.bos.form.field.MulBasedataEdit.class;
        }
        if (p instanceof BasedataProp) {
            return kd.bos.form.field.BasedataEdit.class;
        }
        if (p instanceof MulComboProp) {
            return kd.bos.form.field.MulComboEdit.class;
        }
        if (p instanceof ComboProp) {
            return kd.bos.form.field.ComboEdit.class;
        }
        if (p instanceof DateTimeProp) {
            return kd.bos.form.field.DateTimeEdit.class;
        }
        if (p instanceof TimeProp) {
            return kd.bos.form.field.TimeEdit.class;
        }
        if (p instanceof QtyProp) {
            return kd.bos.form.field.QtyEdit.class;
        }
        if (p instanceof TextAreaProp) {
            return kd.bos.form.field.TextAreaEdit.class;
        }
        return kd.bos.form.field.TextEdit.class;
    }
}
