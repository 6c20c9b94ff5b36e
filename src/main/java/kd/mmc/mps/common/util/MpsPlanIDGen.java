package kd.mmc.mps.common.util;

import kd.bos.db.DB;

/**
 * Hands out a batch of schedule plan ids taken from the database in one call.
 */
public class MpsPlanIDGen {
    private final long[] ids;
    private int next;

    public MpsPlanIDGen(int count) {
        this.ids = DB.genGlobalLongIds(count);
    }

    public long next() {
        return ids[next++];
    }
}
