// Stand-in for the host's metadata cache: the stand-in has no operation titles.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityMetadataCache {
    public static Map<String, Object> getDataEntityOperate(String entity, String operation) {
        Map<String, Object> operate = new HashMap<>(2);
        operate.put("key", operation);
        return operate;
    }
}
