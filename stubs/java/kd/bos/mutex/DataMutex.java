// Stand-in for the host platform: locks on data objects, kept in memory.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

public class DataMutex {
    static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    /** Frees every lock (a new runner). */
    public static void reset() {
        LOCKS.clear();
    }

    public boolean require(String dataObjId, String entityKey, String operationKey) {
        String key = entityKey + "/" + dataObjId;
        if (LOCKS.containsKey(key)) {
            return false;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId()));
        info.put("opkey", operationKey);
        LOCKS.put(key, info);
        return true;
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        return LOCKS.remove(entityKey + "/" + dataObjId) != null;
    }

    /** The lock's holder and operation, or null when the object is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return LOCKS.get(entityKey + "/" + dataObjId);
    }
}
