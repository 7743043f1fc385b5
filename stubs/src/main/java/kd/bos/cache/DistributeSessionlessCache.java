// Stand-in for the host's distributed cache: values that expire, and sets of texts.
package kd.bos.cache;

import java.util.Arrays;
import java.util.LinkedHashSet;

import kd.bos.standin.Store;

public class DistributeSessionlessCache {
    public Object get(String key, String field) {
        Object[] entry = Store.CACHE.get(key + "\n" + field);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            return null;
        }
        return entry[0];
    }

    public void put(String key, String field, String value, int timeoutSeconds) {
        Store.CACHE.put(key + "\n" + field, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public void addToSet(String key, String[] values) {
        Store.CACHE_SETS.computeIfAbsent(key, k -> new LinkedHashSet<>()).addAll(Arrays.asList(values));
    }
}
