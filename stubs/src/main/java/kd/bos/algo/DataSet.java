// Stand-in for the host's query result: rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.standin.Store;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<String> names;
    private final List<Row> rows;
    private int position;

    public DataSet(List<String> names, List<Row> rows) {
        this.names = names;
        this.rows = rows;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public RowMeta getRowMeta() {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i));
        }
        return new RowMeta(fields);
    }

    /** Keeps the rows not yet read under a new cache id. */
    public CachedDataSet cache(CacheHint hint) {
        CachedDataSet cached = new CachedDataSet(String.valueOf(Store.nextId()), rows.subList(position, rows.size()));
        Store.CACHED_DATA_SETS.put(cached.getCacheId(), cached);
        return cached;
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
