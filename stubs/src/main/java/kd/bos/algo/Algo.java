// Stand-in for the host's data set engine: finds cached data sets.
package kd.bos.algo;

import kd.bos.standin.Store;

public class Algo {
    /** The cached data set; an unknown id throws. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = Store.CACHED_DATA_SETS.get(cacheId);
        if (cached == null) {
            throw new IllegalStateException("no cached data set " + cacheId);
        }
        return cached;
    }
}
