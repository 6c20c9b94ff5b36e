// Stand-in for the host platform: read-only queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Rows;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<Map<String, Object>> rows = Query.select(entity, fields, filters, orderBy, top);
        MainEntityType type = new MainEntityType(entity);
        for (String col : Query.columns(fields).keySet()) {
            if (!"*".equals(col)) {
                type.addProperty(new DynamicProperty(col, Object.class, null));
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            for (Map.Entry<String, Object> e : r.entrySet()) {
                if (type.getProperty(e.getKey()) == null) {
                    type.addProperty(new DynamicProperty(e.getKey(), Object.class, null));
                }
                o.set(e.getKey(), e.getValue());
            }
            out.add(o);
        }
        return out;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Rows.of(new ArrayList<>(Query.columns(fields).keySet()), Query.select(entity, fields, filters, orderBy, top));
    }

    /** Whether a row passes; conditions on an entry's fields must hold on one entry row, as in a joined query. */
    public static boolean exists(String entity, QFilter[] filters) {
        java.util.Set<String> fields = new java.util.LinkedHashSet<>(List.of("id"));
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                fields.addAll(f.properties());
            }
        }
        return !Query.select(entity, String.join(",", fields), filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().row(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : Query.select(entity, "id", filters, orderBy, top)) {
            ids.add(r.get("id"));
        }
        return ids;
    }
}
