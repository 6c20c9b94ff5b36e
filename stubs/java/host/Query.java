// Stand-in machinery: runs queries over the store: QFilter evaluation along dotted paths through
// references and entries, one result row per entry row when entry fields are selected.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Filters and selects by walking the store's in-memory rows, unlike the platform's ORM queries,
 * which run as SQL against the database.
 */
public final class Query {
    private Query() {
    }

    /** Header rows of an entity that pass every filter. */
    public static List<Map<String, Object>> find(String entity, QFilter[] filters) {
        Store store = Store.get();
        MainEntityType type = store.typeOf(entity);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(store.rows(entity))) {
            if (passes(filters, path -> resolve(row, type, path))) {
                out.add(row);
            }
        }
        return out;
    }

    public static boolean passes(QFilter[] filters, Function<String, List<Object>> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Column name to field path, in select order: "a.b alias", "(a.b) alias" or "a.b as alias" names a column. */
    public static LinkedHashMap<String, String> columns(String fields) {
        LinkedHashMap<String, String> cols = new LinkedHashMap<>();
        if (fields == null) {
            return cols;
        }
        for (String part : fields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+");
            String path = words[0].matches("\\(.+\\)") ? words[0].substring(1, words[0].length() - 1) : words[0];
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : (words.length >= 2 ? words[words.length - 1] : path);
            cols.put(alias, path);
        }
        return cols;
    }

    /** Flat rows, column name to value, one per entry row where entry fields are selected. */
    public static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Store store = Store.get();
        MainEntityType type = store.typeOf(entity);
        LinkedHashMap<String, String> cols = columns(fields);
        if (cols.containsKey("*")) {
            cols.remove("*");
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    cols.put(p.getName(), p.getName());
                }
            }
        }
        TreeSet<String> entries = new TreeSet<>(Comparator.comparingInt(String::length).thenComparing(s -> s));
        for (String path : cols.values()) {
            entries.addAll(entryPrefixes(type, path));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(store.rows(entity))) {
            List<Map<String, Map<String, Object>>> ctxs = new ArrayList<>();
            ctxs.add(new LinkedHashMap<>());
            for (String entry : entries) {
                List<Map<String, Map<String, Object>>> next = new ArrayList<>();
                for (Map<String, Map<String, Object>> ctx : ctxs) {
                    List<Object> items = new ArrayList<>();
                    for (Object o : resolveIn(row, type, ctx, entry)) {
                        items.addAll(o instanceof List ? (List<?>) o : List.of(o));
                    }
                    if (items.isEmpty()) {
                        next.add(ctx);
                    }
                    for (Object item : items) {
                        if (item instanceof Map) {
                            Map<String, Map<String, Object>> c = new LinkedHashMap<>(ctx);
                            @SuppressWarnings("unchecked")
                            Map<String, Object> m = (Map<String, Object>) item;
                            c.put(entry, m);
                            next.add(c);
                        }
                    }
                }
                ctxs = next;
            }
            for (Map<String, Map<String, Object>> ctx : ctxs) {
                Function<String, List<Object>> resolver = path -> resolveIn(row, type, ctx, path);
                if (!passes(filters, resolver)) {
                    continue;
                }
                Map<String, Object> result = new LinkedHashMap<>();
                for (Map.Entry<String, String> c : cols.entrySet()) {
                    List<Object> vs = resolver.apply(c.getValue());
                    Object v = vs.isEmpty() ? null : vs.get(0);
                    result.put(c.getKey(), v instanceof Map ? Values.key(v) : v);
                }
                result.put("\0ctx", resolver);
                out.add(result);
            }
        }
        sort(out, orderBy);
        for (Map<String, Object> r : out) {
            r.remove("\0ctx");
        }
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    @SuppressWarnings("unchecked")
    public static void sort(List<Map<String, Object>> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            String key = w[0];
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Map<String, Object>> c = (a, b) -> Values.compare(sortValue(a, key), sortValue(b, key));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    @SuppressWarnings("unchecked")
    private static Object sortValue(Map<String, Object> row, String key) {
        if (row.containsKey(key)) {
            return row.get(key);
        }
        Object ctx = row.get("\0ctx");
        if (ctx instanceof Function) {
            List<Object> vs = ((Function<String, List<Object>>) ctx).apply(key);
            return vs.isEmpty() ? null : vs.get(0);
        }
        return null;
    }

    /** The entry paths ("entryentity", "entryentity.subentry") a field path passes through. */
    public static List<String> entryPrefixes(DynamicObjectType type, String path) {
        List<String> list = new ArrayList<>();
        String[] segs = path.split("\\.");
        DynamicObjectType t = type;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length - 1 && t != null; i++) {
            IDataEntityProperty p = t.getProperty(segs[i]);
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(segs[i]);
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                list.add(prefix.toString());
                t = ((DynamicCollectionProperty) p).getItemType();
            } else {
                break;
            }
        }
        return list;
    }

    private static List<Object> resolveIn(Map<String, Object> row, MainEntityType type, Map<String, Map<String, Object>> ctx, String path) {
        String best = null;
        for (String entry : ctx.keySet()) {
            if (path.startsWith(entry + ".") && (best == null || entry.length() > best.length())) {
                best = entry;
            }
        }
        if (best == null) {
            return resolve(row, type, path);
        }
        DynamicObjectType t = type;
        for (String seg : best.split("\\.")) {
            t = ((DynamicCollectionProperty) t.getProperty(seg)).getItemType();
        }
        return resolve(ctx.get(best), t, path.substring(best.length() + 1));
    }

    /** Every value found along a dotted path; lists (entries, multi-select) give one value per item. */
    public static List<Object> resolve(Map<String, Object> row, DynamicObjectType type, String path) {
        List<Object> out = new ArrayList<>();
        if (type != null && path.startsWith(type.getName() + ".") && type.getProperty(type.getName()) == null) {
            path = path.substring(type.getName().length() + 1);
        }
        walk(row, type, path.split("\\."), 0, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void walk(Object node, DynamicObjectType type, String[] segs, int i, List<Object> out) {
        if (node == null && type != null && i == segs.length - 1 && "id".equals(segs[i])) {
            // the id of an empty reference: its column holds 0 in the database
            out.add(0L);
            return;
        }
        if (i == segs.length) {
            if (node instanceof List) {
                out.addAll((List<Object>) node);
            } else {
                out.add(node);
            }
            return;
        }
        if (node instanceof List) {
            for (Object item : (List<Object>) node) {
                walk(item, type, segs, i, out);
            }
            return;
        }
        if (!(node instanceof Map)) {
            if (node != null && "id".equals(segs[i]) && i == segs.length - 1) {
                out.add(node);
            }
            return;
        }
        Map<String, Object> m = (Map<String, Object>) node;
        String seg = segs[i];
        IDataEntityProperty p = type == null ? null : type.getProperty(seg);
        Object v;
        if (m.containsKey(seg)) {
            v = m.get(seg);
        } else if ("fbasedataid".equals(seg)) {
            walk(m, type, segs, i + 1, out);
            return;
        } else if (seg.endsWith("_id") && (m.containsKey(seg.substring(0, seg.length() - 3)) || "fbasedataid_id".equals(seg))) {
            String base = seg.substring(0, seg.length() - 3);
            v = "fbasedataid".equals(base) ? m.get("id") : Values.key(m.get(base));
        } else {
            v = p != null ? p.getDefaultValue() : null;
        }
        DynamicObjectType next = null;
        if (p instanceof MulBasedataProp) {
            next = Store.get().typeOf(((MulBasedataProp) p).getBaseEntityId());
        } else if (p instanceof DynamicCollectionProperty) {
            next = ((DynamicCollectionProperty) p).getItemType();
        } else if (p instanceof DynamicComplexProperty) {
            DynamicComplexProperty cp = (DynamicComplexProperty) p;
            next = cp.getBaseEntityId() != null ? Store.get().typeOf(cp.getBaseEntityId()) : cp.getComplexType();
        }
        if (v instanceof Map && i + 1 < segs.length && !((Map<String, Object>) v).containsKey(segs[i + 1]) && next != null) {
            Map<String, Object> stored = Store.get().row(next.getName(), ((Map<String, Object>) v).get("id"));
            if (stored != null) {
                v = stored;
            }
        }
        walk(v, next, segs, i + 1, out);
    }
}
