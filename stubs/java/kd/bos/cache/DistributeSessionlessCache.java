// Stand-in for the host platform: the distributed cache, kept in memory; entries expire after their timeout.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Entries live in this process only, not in a cache shared between servers; get hides expired
 * entries but never removes them.
 */
public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new HashMap<>();

    public synchronized Object get(String type, String key) {
        Object[] e = entries.get(type + "\0" + key);
        if (e == null || (Long) e[1] < System.currentTimeMillis()) {
            return null;
        }
        return e[0];
    }

    public synchronized void put(String type, String key, Object value, int timeout, TimeUnit unit) {
        entries.put(type + "\0" + key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public synchronized void put(String type, String key, Object value) {
        put(type, key, value, Integer.MAX_VALUE, TimeUnit.SECONDS);
    }

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized void remove(String type, String key) {
        entries.remove(type + "\0" + key);
    }
}
