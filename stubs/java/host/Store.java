// Stand-in machinery: the one in-memory store behind every data service of the host stand-in.
// Rows are plain maps: scalars, a Map for a reference (at least its "id"), a List for an entry.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Keeps every entity's rows as plain maps in memory, turns them into DynamicObjects by a type
 * taken from metadata or inferred from the rows, and turns saved objects back into rows. Each save
 * and delete is logged for takeChanges. Row ids come from one counter that starts at 100001 and is
 * raised past any larger numeric id a data file loads. Rolling back swaps in a snapshot map taken
 * earlier rather than undoing changes in a database.
 */
public final class Store {
    private static Store instance = new Store();

    private Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
    private long nextId = 100001L;
    private final Map<String, MainEntityType> inferred = new LinkedHashMap<>();
    /** What was saved or deleted since the runner last looked: "saved mps_x #12". */
    private final List<String> changes = new ArrayList<>();
    private int depth;

    public static Store get() {
        return instance;
    }

    /** Starts over with an empty store (a new runner). */
    public static void reset() {
        instance = new Store();
    }

    public synchronized long genId() {
        return nextId++;
    }

    public List<String> takeChanges() {
        List<String> list = new ArrayList<>(changes);
        changes.clear();
        return list;
    }

    // ---------------------------------------------------------------- loading a data file

    public void load(String json) {
        JSONObject root = JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField);
        for (String entity : root.keySet()) {
            JSONArray rows = root.getJSONArray(entity);
            for (Object o : rows) {
                Map<String, Object> row = plain((JSONObject) o);
                Object id = row.get("id");
                if (id == null) {
                    row.put("id", genId());
                } else if (id instanceof Number && Values.toLong(id) >= nextId) {
                    nextId = Values.toLong(id) + 1;
                }
                put(entity, row);
            }
            inferred.remove(entity);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> plain(Map<String, Object> json) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                v = plain((JSONObject) v);
            } else if (v instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (Object item : (JSONArray) v) {
                    if (item instanceof JSONObject) {
                        Map<String, Object> child = plain((JSONObject) item);
                        child.putIfAbsent("id", genId());
                        list.add(child);
                    } else {
                        list.add(item);
                    }
                }
                v = list;
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            } else if (v instanceof Map) {
                v = plain((Map<String, Object>) v);
            }
            row.put(e.getKey(), v);
        }
        return row;
    }

    // ---------------------------------------------------------------- raw rows

    public List<Map<String, Object>> rows(String entity) {
        return data.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public boolean has(String entity) {
        return data.containsKey(entity) && !data.get(entity).isEmpty();
    }

    public Map<String, Object> row(String entity, Object id) {
        if (entity == null || id == null) {
            return null;
        }
        for (Map<String, Object> row : rows(entity)) {
            if (Values.same(row.get("id"), id)) {
                return row;
            }
        }
        return null;
    }

    public void put(String entity, Map<String, Object> row) {
        List<Map<String, Object>> rows = rows(entity);
        for (int i = 0; i < rows.size(); i++) {
            if (Values.same(rows.get(i).get("id"), row.get("id"))) {
                rows.set(i, row);
                return;
            }
        }
        rows.add(row);
    }

    /**
     * Deleting drops only this row (its entry rows go with it). Rows elsewhere that refer to its
     * id are left as they are, and no referential check is made.
     */
    public boolean remove(String entity, Object id) {
        boolean removed = rows(entity).removeIf(r -> Values.same(r.get("id"), id));
        if (removed) {
            changes.add("deleted " + entity + " #" + id);
        }
        return removed;
    }

    // ---------------------------------------------------------------- types

    /** The type of an entity: from its metadata, or else inferred from the rows stored for it. */
    public MainEntityType typeOf(String entity) {
        MainEntityType t = Meta.entityType(entity);
        if (t != null) {
            return t;
        }
        return inferred.computeIfAbsent(entity, k -> {
            MainEntityType mt = new MainEntityType(k);
            for (Map<String, Object> row : rows(k)) {
                infer(mt, row);
            }
            if (mt.getProperty("id") == null) {
                mt.addProperty(new DynamicProperty("id", Long.class, 0L));
            }
            return mt;
        });
    }

    @SuppressWarnings("unchecked")
    private void infer(DynamicObjectType t, Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = t.getProperty(e.getKey());
            if (v instanceof List) {
                DynamicCollectionProperty cp = p instanceof DynamicCollectionProperty ? (DynamicCollectionProperty) p : null;
                if (cp == null) {
                    EntityType item = new kd.bos.entity.EntryType(e.getKey());
                    cp = new DynamicCollectionProperty(e.getKey(), item);
                    t.addProperty(cp);
                }
                for (Object o : (List<Object>) v) {
                    if (o instanceof Map) {
                        infer(cp.getItemType(), (Map<String, Object>) o);
                    }
                }
            } else if (v instanceof Map) {
                DynamicComplexProperty cp = p instanceof DynamicComplexProperty ? (DynamicComplexProperty) p : null;
                if (cp == null) {
                    cp = new kd.bos.entity.property.BasedataProp();
                    cp.setName(e.getKey());
                    cp.setComplexType(new MainEntityType(e.getKey()));
                    t.addProperty(cp);
                }
                infer(cp.getComplexType(), (Map<String, Object>) v);
            } else if (p == null) {
                Class<?> c = v == null ? Object.class : (v instanceof Number && !(v instanceof Long) ? java.math.BigDecimal.class : v.getClass());
                t.addProperty(new DynamicProperty(e.getKey(), c, null));
            }
        }
    }

    // ---------------------------------------------------------------- rows <-> objects

    public DynamicObject load(String entity, Object id) {
        Map<String, Object> row = row(entity, id);
        return row == null ? null : toObject(typeOf(entity), row);
    }

    public List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        MainEntityType t = typeOf(entity);
        for (Map<String, Object> row : new ArrayList<>(rows(entity))) {
            list.add(toObject(t, row));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        List<IDataEntityProperty> props = new ArrayList<>(type.getProperties());
        // A reference whose entity another field names is set after that field.
        props.sort((a, b) -> Boolean.compare(a instanceof kd.bos.entity.property.ItemClassProp, b instanceof kd.bos.entity.property.ItemClassProp));
        for (IDataEntityProperty p : props) {
            if (!row.containsKey(p.getName())) {
                continue;
            }
            Object v = row.get(p.getName());
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection items = obj.getDynamicObjectCollection(p.getName());
                IDataEntityProperty ref = ((MulBasedataProp) p).getItemType().getProperty("fbasedataid");
                for (Object o : v instanceof List ? (List<Object>) v : List.of()) {
                    DynamicObject item = items.addNew();
                    Object refValue = o instanceof Map && ((Map<String, Object>) o).containsKey("fbasedataid") ? ((Map<String, Object>) o).get("fbasedataid") : o;
                    item.set("fbasedataid", reference((DynamicComplexProperty) ref, refValue));
                    item.set("pkid", genId());
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object o : v instanceof List ? (List<Object>) v : List.of()) {
                    if (o instanceof Map) {
                        rows.add(toObject(((DynamicCollectionProperty) p).getItemType(), (Map<String, Object>) o));
                    }
                }
            } else if (p instanceof DynamicComplexProperty && !(p instanceof kd.bos.entity.property.ItemClassProp)) {
                obj.set(p.getName(), reference((DynamicComplexProperty) p, v));
            } else {
                obj.set(p.getName(), v);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** The referenced object for a raw id or an embedded map: the stored row when there is one. */
    public DynamicObject reference(DynamicComplexProperty p, Object value) {
        return reference(p, value, p.getBaseEntityId());
    }

    /** The referenced object of the given entity for a raw id or an embedded map. */
    @SuppressWarnings("unchecked")
    public DynamicObject reference(DynamicComplexProperty p, Object value, String entity) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Map<String, Object> embedded = value instanceof Map ? (Map<String, Object>) value : null;
        Object id = embedded != null ? embedded.get("id") : value;
        if (Values.isEmpty(id) && (embedded == null || embedded.size() <= 1)) {
            return null;
        }
        if (entity != null && entity.isEmpty()) {
            entity = null;
        }
        Map<String, Object> stored = entity == null ? null : row(entity, id);
        DynamicObjectType type = entity != null ? typeOf(entity) : p.getComplexType();
        if (type == null) {
            type = new MainEntityType(p.getName());
        }
        Map<String, Object> merged = new LinkedHashMap<>();
        if (embedded != null) {
            merged.putAll(embedded);
        }
        if (stored != null) {
            merged.putAll(stored);
        }
        merged.put("id", id instanceof Integer ? ((Integer) id).longValue() : id);
        // Beyond two levels of nested references, map and list values are dropped, so deeper
        // references come back with only their scalar fields rather than fully loaded.
        if (depth > 2) {
            Map<String, Object> flat = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : merged.entrySet()) {
                if (!(e.getValue() instanceof Map) && !(e.getValue() instanceof List)) {
                    flat.put(e.getKey(), e.getValue());
                }
            }
            merged = flat;
        }
        depth++;
        try {
            DynamicObject ref = toObject(type, merged);
            if (!type.isStrict()) {
                for (Map.Entry<String, Object> e : merged.entrySet()) {
                    if (type.getProperty(e.getKey()) == null && !(e.getValue() instanceof Map) && !(e.getValue() instanceof List)) {
                        ref.set(e.getKey(), e.getValue());
                    }
                }
            }
            return ref;
        } finally {
            depth--;
        }
    }

    /** The plain row of an object, ids given to it and its rows where they have none. */
    public Map<String, Object> toRow(DynamicObject obj) {
        if (obj.getDynamicObjectType().getProperty("id") != null || obj.getValues().containsKey("id")) {
            if (Values.isEmpty(obj.getPkValue())) {
                obj.set("id", genId());
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            names.add(p.getName());
        }
        for (String k : obj.getValues().keySet()) {
            if (!names.contains(k)) {
                names.add(k);
            }
        }
        for (String name : names) {
            Object v = obj.get(name);
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(name);
            if (p instanceof MulBasedataProp) {
                List<Object> refs = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    Object ref = item.get("fbasedataid");
                    refs.add(ref instanceof DynamicObject ? shallow((DynamicObject) ref) : Map.of("id", ref == null ? 0L : item.get("fbasedataid_id")));
                }
                row.put(name, refs);
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    rows.add(toRow(item));
                }
                row.put(name, rows);
            } else if (v instanceof DynamicObject) {
                row.put(name, shallow((DynamicObject) v));
            } else {
                row.put(name, v);
            }
        }
        return row;
    }

    private Map<String, Object> shallow(DynamicObject ref) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ref.getPkValue());
        for (Map.Entry<String, Object> e : ref.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date) {
                m.put(e.getKey(), v);
            } else if (v instanceof ILocaleString) {
                m.put(e.getKey(), ((ILocaleString) v).getLocaleValue());
            }
        }
        return m;
    }

    public Object save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        Map<String, Object> row = toRow(obj);
        // Saving replaces any stored row with the same id as a whole, with no check on its fields
        // or on other rows that refer to it.
        put(entity, row);
        obj.getDataEntityState().setFromDatabase(true);
        inferred.remove(entity);
        changes.add("saved " + entity + " #" + row.get("id") + label(row, " "));
        return row.get("id");
    }

    /** The number (or bill number, or name) a row is known by, after a prefix; "" when it has none. */
    public static String label(Map<String, Object> row, String prefix) {
        for (String key : new String[]{"billno", "number", "name"}) {
            Object v = row.get(key);
            if (v != null && !String.valueOf(v).isEmpty()) {
                return prefix + v;
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- transactions

    /** A deep copy of everything stored, to roll back to. */
    public Object snapshot() {
        Map<String, List<Map<String, Object>>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : data.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> r : e.getValue()) {
                rows.add(deep(r));
            }
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public void restore(Object snapshot) {
        // The snapshot map itself becomes the live data. Inferred types are dropped so that typeOf
        // rebuilds them from the restored rows.
        data = (Map<String, List<Map<String, Object>>>) snapshot;
        inferred.clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deep(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                v = deep((Map<String, Object>) v);
            } else if (v instanceof Collection) {
                List<Object> list = new ArrayList<>();
                for (Object o : (Collection<Object>) v) {
                    list.add(o instanceof Map ? deep((Map<String, Object>) o) : o);
                }
                v = list;
            }
            m.put(e.getKey(), v);
        }
        return m;
    }
}
