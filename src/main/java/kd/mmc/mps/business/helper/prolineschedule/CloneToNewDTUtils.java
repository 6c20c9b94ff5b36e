/*
 * Copies a data object into a new object of another entity type: every property the two types
 * share by name, entries row by row in the same order.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class CloneToNewDTUtils {
    /**
     * When false, the id property is skipped at every level, so the copy and its entry rows get no
     * primary key from the source.
     */
    private final boolean keepPk;
    /**
     * When false, every collection property of the copy stays empty.
     */
    private final boolean copyEntry;

    /**
     * @param keepPk    是否保留原主键（含分录行主键）
     * @param copyEntry 是否复制分录
     */
    public CloneToNewDTUtils(boolean keepPk, boolean copyEntry) {
        this.keepPk = keepPk;
        this.copyEntry = copyEntry;
    }

    /**
     * Delegates to copy; the result is a DynamicObject of destType, returned as Object.
     */
    public Object clone(MainEntityType srcType, MainEntityType destType, DynamicObject src) {
        return copy(srcType, destType, src);
    }

    private DynamicObject copy(DynamicObjectType srcType, DynamicObjectType destType, DynamicObject src) {
        DynamicObject dest = new DynamicObject(destType);
        // The walk runs over the destination's properties, so source-only properties are dropped
        // and destination-only ones keep the values of a new object.
        for (IDataEntityProperty p : destType.getProperties()) {
            IDataEntityProperty sp = srcType.getProperty(p.getName());
            // && binds tighter than ||, so a property is skipped when the source has no property
            // of that name, or when it is id and keepPk is false.
            if (sp == null || "id".equals(p.getName()) && !keepPk) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                if (copyEntry && sp instanceof DynamicCollectionProperty) {
                    DynamicObjectCollection rows = dest.getDynamicObjectCollection(p.getName());
                    for (DynamicObject row : src.getDynamicObjectCollection(p.getName())) {
                        // Each row is copied recursively with the item types of both collections,
                        // so nested entries follow the same rules and keep their order.
                        rows.add(copy(((DynamicCollectionProperty) sp).getItemType(), ((DynamicCollectionProperty) p).getItemType(), row));
                    }
                }
            } else {
                // Every non-collection destination property takes the source value of the same
                // name.
                dest.set(p.getName(), src.get(p.getName()));
            }
        }
        return dest;
    }
}
