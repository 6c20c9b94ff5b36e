// Stand-in for the host platform: ids from the store's one counter.
package kd.bos.id;


public class ID {
    public static long genLongId() {
        return host.Store.get().genId();
    }
}
