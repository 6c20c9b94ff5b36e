// Stand-in for the host platform: object access over the in-memory store.
package kd.bos.orm;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().typeOf(entity));
    }

    public long genLongId(String entity) {
        return Store.get().genId();
    }

    public Object save(DynamicObject obj) {
        return Store.get().save(obj);
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entity, fields, filters);
    }
}
