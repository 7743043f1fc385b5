// Stand-in for the host's cached query result, read by pages.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Store;

public class CachedDataSet {
    private final String cacheId;
    private final List<Row> rows;

    public CachedDataSet(String cacheId, List<Row> rows) {
        this.cacheId = cacheId;
        this.rows = new ArrayList<>(rows);
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Row> getList(int from, int size) {
        int start = Math.min(Math.max(from, 0), rows.size());
        return new ArrayList<>(rows.subList(start, Math.min(rows.size(), start + Math.max(size, 0))));
    }

    public void close() {
        Store.CACHED_DATA_SETS.remove(cacheId);
    }
}
