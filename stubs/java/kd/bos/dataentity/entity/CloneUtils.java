// Stand-in for the host platform: copies an object with its entries; new ids are cleared when asked.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class CloneUtils {
    /**
     * Stored but never read here, so every property is copied whatever its value, whereas the
     * platform's class copies only database-backed properties when this is true.
     */
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            if (!source.getValues().containsKey(p.getName())) {
                continue;
            }
            Object v = source.get(p.getName());
            if (p instanceof DynamicCollectionProperty && v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(r));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(p.getName()))) {
                copy.set(p.getName(), v);
            }
        }
        for (java.util.Map.Entry<String, Object> e : source.getValues().entrySet()) {
            if (source.getDynamicObjectType().getProperty(e.getKey()) == null && !(clearPrimaryKeyValue && "id".equals(e.getKey()))) {
                copy.set(e.getKey(), e.getValue());
            }
        }
        return copy;
    }
}
