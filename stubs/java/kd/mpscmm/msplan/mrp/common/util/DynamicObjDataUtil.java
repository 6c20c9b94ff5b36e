// Replacement for the outside MRP module's data helper: reads values and references from a form
// model or an object, giving null where there is no reference.
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DynamicObjDataUtil {
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object v = model.getValue(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        Object v = model.getValue(key, row);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public static Object getDataModelData(IDataModel model, String key, int row) {
        return model.getValue(key, row);
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object v = obj.get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** True for a blank text, "null" or a zero number. */
    public static boolean isNullStringOr0Long(String s) {
        if (s == null || s.trim().isEmpty() || "null".equals(s.trim())) {
            return true;
        }
        try {
            return Long.parseLong(s.trim()) == 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static Long getDynamicObjectPK(DynamicObject obj) {
        Object pk = obj.getPkValue();
        return pk == null ? null : Long.valueOf(String.valueOf(pk));
    }
}
