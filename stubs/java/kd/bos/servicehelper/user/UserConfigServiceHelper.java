// Stand-in for the host platform: a user's saved layout settings, kept in the store's bos_usersetting.
package kd.bos.servicehelper.user;

import host.Store;
import host.Values;

public class UserConfigServiceHelper {
    public static void clearSetting(long userId, String key) {
        for (java.util.Map<String, Object> r : new java.util.ArrayList<>(Store.get().rows("bos_usersetting"))) {
            if (Values.same(r.get("user"), userId) && key.equals(r.get("key"))) {
                Store.get().remove("bos_usersetting", r.get("id"));
            }
        }
    }
}
