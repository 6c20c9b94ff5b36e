// Stand-in for the host platform: deletes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (Map<String, Object> row : Query.find(entity, filters)) {
            if (Store.get().remove(entity, row.get("id"))) {
                n++;
            }
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.get().remove(type.getName(), pk);
        }
    }
}
