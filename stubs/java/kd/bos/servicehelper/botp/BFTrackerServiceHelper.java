// Stand-in for the host platform: the links from source bills to the bills pushed from them, kept
// in the store's botp_billtracker rows (sourceentity, sourceid, targetentity, targetid).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import host.Store;
import host.Values;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        for (Map<String, Object> r : Store.get().rows("botp_billtracker")) {
            if (!sourceEntity.equals(r.get("sourceentity"))) {
                continue;
            }
            for (Long id : sourceIds) {
                if (Values.same(r.get("sourceid"), id)) {
                    out.computeIfAbsent(String.valueOf(r.get("targetentity")), k -> new HashSet<>()).add(Values.toLong(r.get("targetid")));
                }
            }
        }
        return out;
    }
}
