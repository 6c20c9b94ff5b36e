// Stand-in for the host platform: runs plain update/delete statements against the store (host.Sql)
// and gives out ids from the store's counter.
package kd.bos.db;

import java.util.List;

import host.Sql;
import host.Store;

public class DB {
    public static long genGlobalLongId() {
        return Store.get().genId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().genId();
        }
        return ids;
    }

    public static int execute(DBRoute route, SqlBuilder sql) {
        return Sql.execute(sql.getSql(), sql.getParams());
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Sql.execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Sql.execute(sql, paramsList.get(i));
        }
        return counts;
    }
}
