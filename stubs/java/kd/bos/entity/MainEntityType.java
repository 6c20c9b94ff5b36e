// Stand-in for the host platform: the type of a whole entity (bill, base data, form), with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    private String appId = "mps";
    private String dbRouteKey = "scm";
    private String alias;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** Every entry of the entity, nested ones included, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                EntryType entry = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                all.put(p.getName(), entry);
                collect(entry, all);
            }
        }
    }

    /** Finds a field of the entity or of any of its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
