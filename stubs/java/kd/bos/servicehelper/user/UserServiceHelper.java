// Stand-in for the host platform: the current user and the user's main org (bos_user.mainorg, else the context's org).
package kd.bos.servicehelper.user;

import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getUserMainOrgId(long userId) {
        Map<String, Object> user = Store.get().row("bos_user", userId);
        if (user != null && !Values.isEmpty(user.get("mainorg"))) {
            return Values.toLong(user.get("mainorg"));
        }
        return RequestContext.get().getOrgId();
    }
}
