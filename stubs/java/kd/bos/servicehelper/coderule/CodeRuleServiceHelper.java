// Stand-in for the host platform: code rules. A number is the entity id in upper case and a counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();
    private static final Map<DynamicObject, String> READ = new java.util.WeakHashMap<>();

    public static synchronized String getNumber(String entity, DynamicObject obj, String orgId) {
        int n = COUNTERS.merge(entity, 1, Integer::sum);
        return String.format("%s-%06d", entity.toUpperCase(), n);
    }

    /** The number the object will have: taken for it on the first read, the same on later reads. */
    public static synchronized String readNumber(String entity, DynamicObject obj, String orgId) {
        return READ.computeIfAbsent(obj, o -> getNumber(entity, o, orgId));
    }

    public static synchronized void reset() {
        COUNTERS.clear();
        READ.clear();
    }
}
