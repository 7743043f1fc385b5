// Stand-in for the host's base data service: the stand-in keeps no base-data cache to clear.
package kd.bos.servicehelper.basedata;

public class BaseDataService {
    public void clearBaseDataFilterCache(String entity, Long orgId) {
        // nothing is cached
    }
}
