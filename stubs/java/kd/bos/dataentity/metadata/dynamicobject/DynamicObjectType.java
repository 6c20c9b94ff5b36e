// Stand-in for the host platform: the type of a DynamicObject, a named list of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;
    private LocaleString displayName;
    /** A type read from metadata refuses unknown properties; one inferred from data takes any. */
    private boolean strict;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** A copy whose property lists, its entries' included, can be changed without touching this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
                DynamicCollectionProperty entry = (DynamicCollectionProperty) ((DynamicCollectionProperty) p).clone();
                DynamicObjectType item = (DynamicObjectType) entry.getItemType().clone();
                item.setParent(copy);
                entry.setItemType(item);
                entry.setParent(copy);
                p = entry;
            }
            copy.properties.add(p);
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
