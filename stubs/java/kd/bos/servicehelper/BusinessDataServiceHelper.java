// Stand-in for the host platform: loads whole objects (with entries and references) from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().typeOf(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        // The fields argument is ignored here, so whole rows are loaded, whereas the platform
        // loads only the properties named in fields.
        List<Map<String, Object>> rows = Query.find(entity, filters);
        Query.sort(rows, orderBy);
        if (top > 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            out.add(Store.get().toObject(Store.get().typeOf(entity), row));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get().load(type.getName(), pk);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject o = Store.get().load(entity, pk);
        if (o == null) {
            throw new kd.bos.exception.KDBizException("数据不存在：" + entity + " #" + pk);
        }
        return o;
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, fields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    /**
     * In this stub there is no cache: each loadSingleFromCache and loadFromCache overload reads
     * the store directly, like loadSingle or load, and ignores fields.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, "", filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, Store.get().typeOf(entity))) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
