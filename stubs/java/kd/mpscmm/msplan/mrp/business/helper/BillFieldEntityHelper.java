// Replacement for the outside MRP module's bill field helper: the full caption of a field, with the
// caption of its entry in front for an entry field.
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillFieldEntityHelper {
    public static String buildPropFullCaption(MainEntityType type, String fieldKey) {
        IDataEntityProperty prop = type.findProperty(fieldKey);
        if (prop == null) {
            return fieldKey;
        }
        String caption = prop.getDisplayName().getLocaleValue();
        if (prop.getParent() != null && prop.getParent() != type) {
            caption = prop.getParent().getDisplayName().getLocaleValue() + "." + caption;
        }
        return caption;
    }
}
