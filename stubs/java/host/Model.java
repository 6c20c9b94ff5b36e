// Stand-in machinery: the data model of an open form: one object of the form's type, its entry
// rows, change events to the plug-ins (not while initialising) and the dirty flag.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.RowDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class Model extends AbstractFormDataModel {
    private final View view;
    private final MainEntityType type;
    private DynamicObject data;
    private int init;
    private boolean changed;
    private final Map<String, Integer> current = new HashMap<>();
    private final Map<String, Object> context = new HashMap<>();

    Model(View view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void newData(DynamicObject given) {
        data = given != null ? given : new DynamicObject(type);
        current.clear();
        if (given == null) {
            applyDefaults(data);
        }
    }

    /** The metadata's "defaults" (field to value, "@currentuser" for the user) on a new object or entry row. */
    private void applyDefaults(DynamicObject obj) {
        Meta m = view.meta == null || view.meta.json.containsKey("defaults") ? view.meta : Meta.of(view.meta.entity);
        com.alibaba.fastjson.JSONObject defaults = m == null ? null : m.json.getJSONObject("defaults");
        for (String k : defaults == null ? java.util.Set.<String>of() : defaults.keySet()) {
            Object v = defaults.get(k);
            if (obj.getDynamicObjectType().getProperty(k) != null) {
                obj.set(k, "@currentuser".equals(v) ? kd.bos.context.RequestContext.get().getCurrUserId() : v);
            }
        }
    }

    /** A bill copy: the same values and entry rows under no primary key. */
    void copyData() {
        data = (DynamicObject) new kd.bos.dataentity.entity.CloneUtils(false, true).clone(data);
        current.clear();
        changed = true;
    }

    void loadData(Object pk) {
        data = Store.get().toObject(type, Store.get().row(type.getName(), pk));
        current.clear();
        changed = false;
    }

    // ---------------------------------------------------------------- where a field lives

    /** The entry holding a field, or null for a header field. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        if (key.endsWith("_id") && type.findProperty(key) == null && type.findProperty(key.substring(0, key.length() - 3)) instanceof DynamicComplexProperty) {
            return entryOf(key.substring(0, key.length() - 3));
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() != type && e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        if (key.endsWith("_id") && type.findProperty(key.substring(0, key.length() - 3)) instanceof DynamicComplexProperty) {
            return entryOf(key.substring(0, key.length() - 3));
        }
        throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
    }

    private DynamicObjectCollection rows(String entryKey) {
        EntityType entry = type.getAllEntities().get(entryKey);
        if (entry == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no entry " + entryKey);
        }
        DynamicObjectType parentType = entry.getParent();
        if (parentType == null || parentType == type || parentType.getName().equals(type.getName())) {
            return data.getDynamicObjectCollection(entryKey);
        }
        String parentKey = parentType.getName();
        DynamicObjectCollection parentRows = rows(parentKey);
        int parentRow = getEntryCurrentRowIndex(parentKey);
        return parentRows.get(parentRow).getDynamicObjectCollection(entryKey);
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = rows(entry);
        return rows.get(row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    // ---------------------------------------------------------------- values

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        if (key.endsWith("_id") && getProperty(key) == null && getProperty(key.substring(0, key.length() - 3)) != null) {
            return owner(key.substring(0, key.length() - 3), row).get(key);
        }
        return owner(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** A value of a sub-entry row under the given row of its parent entry. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = entryOf(key);
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType parent = type.getAllEntities().get(entry).getParent();
        if (parent != null && parent != type && !parent.getName().equals(type.getName())) {
            setEntryCurrentRowIndex(parent.getName(), parentRow);
        }
        setValue(key, value, row);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        int index = entry == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        DynamicObject target = owner(key, row);
        IDataEntityProperty p = target.getDynamicObjectType().getProperty(key);
        Object old = target.get(key);
        Object value2 = normalize(p, value, target);
        if (same(old, value2)) {
            return;
        }
        if (!(p instanceof MulBasedataProp)) {
            target.set(key, value2);
        }
        if (init > 0) {
            return;
        }
        changed = true;
        PropertyChangedArgs args = new PropertyChangedArgs(this, p, new ChangeData[]{new ChangeData(index, target, old, value2)});
        view.fire(pl -> pl.propertyChanged(args));
    }

    private Object normalize(IDataEntityProperty p, Object value, DynamicObject target) {
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection items = new DynamicObjectCollection(((MulBasedataProp) p).getItemType(), target);
            List<Object> ids = new ArrayList<>();
            if (value instanceof Collection) {
                ids.addAll((Collection<?>) value);
            } else if (value instanceof Object[]) {
                ids.addAll(Arrays.asList((Object[]) value));
            } else if (value != null) {
                ids.add(value);
            }
            for (Object id : ids) {
                DynamicObject item = items.addNew();
                Object ref = id instanceof DynamicObject && ((DynamicObject) id).containsProperty("fbasedataid") ? ((DynamicObject) id).get("fbasedataid") : id;
                item.set("fbasedataid", ref instanceof DynamicObject ? ref
                        : Store.get().reference((DynamicComplexProperty) ((MulBasedataProp) p).getItemType().getProperty("fbasedataid"), ref));
            }
            DynamicObjectCollection old = target.getDynamicObjectCollection(p.getName());
            if (!sameItems(old, items)) {
                target.set(p.getName(), items);
                return target.get(p.getName());
            }
            return old;
        }
        if (p instanceof DynamicComplexProperty) {
            if (value instanceof String && ((String) value).matches("\\d+")) {
                value = Long.parseLong((String) value);
            }
            if (p instanceof kd.bos.entity.property.ItemClassProp) {
                return Store.get().reference((DynamicComplexProperty) p, value, target.getString(((kd.bos.entity.property.ItemClassProp) p).getTypePropName()));
            }
            return Store.get().reference((DynamicComplexProperty) p, value);
        }
        return p == null ? value : Values.convert(value, p.getPropertyType());
    }

    private static boolean sameItems(DynamicObjectCollection a, DynamicObjectCollection b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!Values.same(a.get(i).get("fbasedataid"), b.get(i).get("fbasedataid"))) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return a == b;
        }
        if (a == null || b == null) {
            return a == b || Values.isEmpty(a) && Values.isEmpty(b) && !(a instanceof String || b instanceof String);
        }
        try {
            return Values.same(a, b) && a.getClass() == b.getClass() || (a instanceof DynamicObject && Values.same(a, b));
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        IDataEntityProperty p = getProperty(key);
        String entity = ((DynamicComplexProperty) p).getBaseEntityId();
        List<Map<String, Object>> found = Query.find(entity, new QFilter[]{new QFilter("number", "=", number)});
        setValue(key, found.isEmpty() ? null : found.get(0).get("id"), row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored here and the same object as getDataEntity() comes back, whereas the
     * platform uses true to ask for the entry rows to be included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    // ---------------------------------------------------------------- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int count) {
        DynamicObjectCollection rows = rows(entryKey);
        int end = Math.min(rows.size(), start + count);
        return rows.subList(Math.min(start, end), end).toArray(new DynamicObject[0]);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            applyDefaults(rows.addNew());
            indexes[i] = rows.size() - 1;
        }
        afterAdd(entryKey, rows, indexes);
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[values.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            applyDefaults(row);
            for (String f : values.getFields()) {
                IDataEntityProperty p = row.getDynamicObjectType().getProperty(f);
                Object v = values.getValue(f, i);
                if (p instanceof MulBasedataProp) {
                    normalize(p, v, row);
                } else {
                    row.set(f, normalize(p, v, row));
                }
            }
            indexes[i] = rows.size() - 1;
        }
        afterAdd(entryKey, rows, indexes);
        return indexes;
    }

    private void afterAdd(String entryKey, DynamicObjectCollection rows, int[] indexes) {
        if (indexes.length == 0) {
            return;
        }
        current.put(entryKey, indexes[indexes.length - 1]);
        if (init > 0) {
            return;
        }
        changed = true;
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        IDataEntityProperty p = data.getDynamicObjectType().getProperty(entryKey);
        EntryProp ep = p instanceof EntryProp ? (EntryProp) p : new EntryProp();
        if (!(p instanceof EntryProp)) {
            ep.setName(entryKey);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, ep, added);
        view.fire(pl -> pl.afterAddRow(args));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
        applyDefaults(r);
        int at = Math.min(Math.max(row, 0), rows.size());
        rows.add(at, r);
        afterAdd(entryKey, rows, new int[]{at});
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        rows(entryKey).remove(row);
        if (init == 0) {
            changed = true;
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        view.dropRowStates(type.getAllEntities().get(entryKey));
        current.remove(entryKey);
        if (init == 0) {
            changed = true;
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer i = current.get(entryKey);
        if (i != null) {
            return i;
        }
        return 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        current.put(entryKey, row);
    }

    // ---------------------------------------------------------------- state

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void createNewData() {
        BizDataEventArgs biz = new BizDataEventArgs(view);
        view.fire(p -> p.createNewData(biz));
        newData(biz.getDataEntity() instanceof DynamicObject ? (DynamicObject) biz.getDataEntity() : null);
        beginInit();
        view.fire(p -> p.afterCreateNewData(new EventObject(this)));
        endInit();
        changed = false;
    }

    @Override
    public void load(Object pk) {
        loadData(pk);
    }

    /**
     * Does nothing here, whereas the platform's model writes its current data to the page cache
     * when this is called.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void putContextVariable(String key, Object value) {
        context.put(key, value);
    }

    @Override
    public Object getContextVariable(String key) {
        return context.get(key);
    }

    /** The context variables plug-ins put on the model, for the runner's show. */
    public Map<String, Object> contextVariables() {
        return context;
    }

    /** Every shown value by "field" or "entry#row.field", for the runner to tell what changed. */
    public Map<String, String> snapshot() {
        Map<String, String> out = new LinkedHashMap<>();
        flatten(data, "", out);
        return out;
    }

    private static void flatten(DynamicObject obj, String prefix, Map<String, String> out) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if ("id".equals(p.getName()) && !prefix.isEmpty() || "seq".equals(p.getName())) {
                continue;
            }
            Object v = obj.getValues().get(p.getName());
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    out.put(prefix + p.getName() + ".rows", String.valueOf(rows.size()));
                    for (int i = 0; i < rows.size(); i++) {
                        flatten(rows.get(i), prefix + p.getName() + "#" + i + ".", out);
                    }
                }
                continue;
            }
            if (v != null || obj.getValues().containsKey(p.getName())) {
                out.put(prefix + p.getName(), Values.show(v));
            }
        }
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (obj.getDynamicObjectType().getProperty(e.getKey()) == null && !(e.getValue() instanceof DynamicObjectCollection)) {
                out.put(prefix + e.getKey(), Values.show(e.getValue()));
            }
        }
    }
}
