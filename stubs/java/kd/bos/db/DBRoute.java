// Stand-in for the host platform: a database route; the stand-in has one store.
package kd.bos.db;

public class DBRoute {
    private final String key;

    private DBRoute(String key) {
        this.key = key;
    }

    public static DBRoute of(String key) {
        return new DBRoute(key);
    }

    public String getRouteKey() {
        return key;
    }
}
