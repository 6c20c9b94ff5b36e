// Stand-in for the host platform: the metadata of a form: its layout items, built from the
// "controls" of the metadata file; an entry grid's columns are the fields of its entry.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

public class FormMetadata extends AbstractMetadata {
    private EntityMetadata entityMetadata;

    public FormMetadata(host.Meta meta) {
        super(meta);
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The form's layout items, made anew on each call. */
    public List<ControlAp<?>> getItems() {
        MainEntityType type = entityMetadata == null ? meta.dataType() : host.Meta.entityType(entityMetadata.getKey());
        List<ControlAp<?>> items = new ArrayList<>();
        for (Map.Entry<String, String> c : meta.controls().entrySet()) {
            ControlAp<?> ap;
            EntityType entry = type.getAllEntities().get(c.getKey());
            if ("entrygrid".equals(c.getValue()) && entry != null) {
                EntryAp entryAp = new EntryAp();
                for (IDataEntityProperty p : entry.getProperties()) {
                    if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                        EntryFieldAp fieldAp = new EntryFieldAp();
                        fieldAp.setKey(p.getName());
                        fieldAp.setName(p.getDisplayName());
                        // Any property that is not a quantity or a text area becomes a plain text
                        // field in this stub, whereas the platform keeps the field type set in the
                        // entity's metadata (dates, base data references and so on).
                        Field field = p instanceof QtyProp ? new QtyField() : p instanceof TextAreaProp ? new TextAreaField() : new TextField();
                        field.setId(p.getName());
                        fieldAp.setField(field);
                        entryAp.getItems().add(fieldAp);
                    }
                }
                ap = entryAp;
            } else {
                ap = new ControlAp<>();
            }
            ap.setKey(c.getKey());
            items.add(ap);
        }
        return items;
    }
}
