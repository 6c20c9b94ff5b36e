// Stand-in for the host platform: an object of a DynamicObjectType, its values kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public <T extends DynamicObjectType> T getDataEntityType() {
        return (T) type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /**
     * Empty here, as is endInit, so calling the pair has no effect in this stub; the platform uses
     * it to mark the object as being initialized.
     */
    public void beginInit() {
    }

    public void endInit() {
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        if (pk == null && type.getProperty("id") != null) {
            return 0L;
        }
        return pk;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** Values actually held, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        if (p != null) {
            return p.getDefaultValue();
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : (ref == null ? 0L : ref);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && containsProperty(name.substring(0, dot))) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (!type.isStrict()) {
            return null;
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
            name = name.substring(0, name.length() - 3);
            p = type.getProperty(name);
        }
        if (p == null) {
            if (type.isStrict()) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
            }
            values.put(name, value);
            return;
        }
        if (p instanceof kd.bos.entity.property.ItemClassProp && value != null && !(value instanceof DynamicObject)) {
            value = host.Store.get().reference((DynamicComplexProperty) p, value, getString(((kd.bos.entity.property.ItemClassProp) p).getTypePropName()));
        } else if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            value = host.Store.get().reference((DynamicComplexProperty) p, value);
        } else if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            rows.addAll((DynamicObjectCollection) value);
            value = rows;
        } else if ("id".equals(name) && value instanceof String && !((String) value).matches("-?\\d+")) {
            // entities such as bos_entityobject are keyed by text
            value = (String) value;
        } else if (p instanceof DynamicProperty && !(p instanceof DynamicComplexProperty)) {
            value = Values.convert(value, p.getPropertyType());
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : String.valueOf(v);
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return getBigDecimal(p.getName());
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) Values.convert(get(name), Date.class);
    }

    public Date getDate(IDataEntityProperty p) {
        return getDate(p.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(String.valueOf(v));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
