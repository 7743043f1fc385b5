// Stand-in for the host's cache hint; the stand-in keeps cached data sets until they are closed.
package kd.bos.algo;

public class CacheHint {
    private long timeout;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
