// Stand-in for the host platform: hands out the in-memory caches by region.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** Empties every region (a new runner). */
    public synchronized void clear() {
        for (DistributeSessionlessCache c : regions.values()) {
            c.clear();
        }
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
