// Stand-in for the host platform: org relations, read from the store's bos_org rows (parent field).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;

public class OrgUnitServiceHelper {
    /** The admin orgs under the given orgs (and the orgs themselves when includeSelf). */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        if (includeSelf) {
            out.addAll(orgIds);
        }
        List<Long> frontier = new ArrayList<>(orgIds);
        while (!frontier.isEmpty()) {
            Long parent = frontier.remove(0);
            for (Map<String, Object> r : Store.get().rows("bos_org")) {
                Long id = Values.toLong(r.get("id"));
                if (Values.same(r.get("parent"), parent) && !out.contains(id)) {
                    out.add(id);
                    frontier.add(id);
                }
            }
        }
        return out;
    }
}
