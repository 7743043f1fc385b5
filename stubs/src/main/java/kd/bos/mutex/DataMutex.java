// Stand-in for the host's data lock service, over the locks StandIn sets.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.Store;

public class DataMutex {
    /** The lock's info, or null when the data is not locked. */
    public Map<String, String> getLockInfo(String dataId, String groupId, String entityKey) {
        for (String[] lock : Store.LOCKS) {
            if (lock[0].equals(dataId) && lock[1].equals(groupId) && lock[2].equals(entityKey)) {
                Map<String, String> info = new HashMap<>(4);
                info.put("dataid", lock[0]);
                info.put("groupid", lock[1]);
                info.put("entitykey", lock[2]);
                info.put("operationkey", lock[3]);
                return info;
            }
        }
        return null;
    }

    /** Frees a lock held for that data, entity and operation. */
    public boolean release(String dataId, String entityKey, String operationKey) {
        return Store.LOCKS.removeIf(lock -> lock[0].equals(dataId) && lock[2].equals(entityKey)
                && lock[3].equals(operationKey));
    }
}
