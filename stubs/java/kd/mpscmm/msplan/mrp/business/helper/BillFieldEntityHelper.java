// Stand-in for the MRP module's bill field helper: the full display caption of a field of an entity.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class BillFieldEntityHelper {
    /** The field's caption; a field of an entry gets the entry's caption in front, e.g. "明细.数量". */
    public static String buildPropFullCaption(MainEntityType type, String fieldKey) {
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            IDataEntityProperty p = e.getValue().getProperty(fieldKey);
            if (p != null) {
                String caption = p.getDisplayName().getLocaleValue();
                return e.getValue() == type ? caption : e.getValue().getDisplayName().getLocaleValue() + "." + caption;
            }
        }
        return fieldKey;
    }
}
