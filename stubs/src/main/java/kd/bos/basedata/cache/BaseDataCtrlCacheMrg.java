// Stand-in for the host's base-data control cache: the stand-in keeps no base-data cache.
package kd.bos.basedata.cache;

public class BaseDataCtrlCacheMrg {
    public static String getType4BaseDataFilter() {
        return "basedatafilter";
    }

    public static void clearCache(String type, String key) {
        // nothing is cached
    }
}
