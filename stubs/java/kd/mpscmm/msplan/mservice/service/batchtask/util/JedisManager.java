// Replacement for the outside MRP module's Redis connection holder: a key/value store kept in memory,
// one per URL, shared by everyone who opens the same URL (the callers and the calculations they start).
package kd.mpscmm.msplan.mservice.service.batchtask.util;

import java.util.HashMap;
import java.util.Map;

public class JedisManager implements AutoCloseable {
    private static final Map<String, Client> STORES = new HashMap<>();

    private final Client client;

    public JedisManager(String url) {
        synchronized (STORES) {
            this.client = STORES.computeIfAbsent(String.valueOf(url), k -> new Client());
        }
    }

    public Client get() {
        return client;
    }

    @Override
    public void close() {
    }

    /** The commands the callers use. */
    public static class Client {
        private final Map<String, String> values = new HashMap<>();

        public synchronized String set(String key, String value) {
            values.put(key, value);
            return "OK";
        }

        public synchronized String get(String key) {
            return values.get(key);
        }
    }
}
