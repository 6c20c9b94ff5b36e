// Stand-in for the host platform: bill parameters, read from the store's bos_billparameter rows
// (entity, key, value); an unset parameter is false.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import host.Store;
import host.Values;

public class SystemParamServiceHelper {
    public static Object getBillParameter(String entity, String key) {
        for (Map<String, Object> r : Store.get().rows("bos_billparameter")) {
            if (entity.equals(r.get("entity")) && key.equals(r.get("key"))) {
                return Values.toBoolean(r.get("value"));
            }
        }
        return Boolean.FALSE;
    }
}
