// Stand-in for the host's database access: statements run against the stand-in's store.
package kd.bos.db;

import java.util.List;

import kd.bos.standin.Store;

public class DB {
    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Store.executeBatch(sql, params);
    }

    public static long genLongId(String tableName) {
        return Store.nextId();
    }
}
