// Stand-in for the host platform: permissions. The current user may use every org in the store's bos_org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (Map<String, Object> r : Store.get().rows("bos_org")) {
            orgs.add(Values.toLong(r.get("id")));
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** The data rule of a user on an entity; the stand-in has no data rules, so every row is allowed. */
    public static kd.bos.orm.query.QFilter getDataPermission(long userId, String appId, String entity) {
        return null;
    }

    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        return Store.get().row("bos_org", orgId) != null ? 1 : 0;
    }
}
