// Stand-in for the host platform: the developer (ISV) of this installation, read from the store's
// bos_isvinfo row when there is one.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        List<Map<String, Object>> rows = Store.get().rows("bos_isvinfo");
        if (rows.isEmpty()) {
            return new ISVInfo("", "", "");
        }
        Map<String, Object> r = rows.get(0);
        return new ISVInfo(String.valueOf(r.getOrDefault("number", "")), String.valueOf(r.getOrDefault("sign", "")), String.valueOf(r.getOrDefault("name", "")));
    }
}
