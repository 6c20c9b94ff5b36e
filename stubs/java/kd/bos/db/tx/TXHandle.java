// Stand-in for the host platform: a transaction; marked rolled back, close() restores the store.
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.get().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().restore(snapshot);
        }
    }
}
