// Stand-in for the host platform: parts of cache keys.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
