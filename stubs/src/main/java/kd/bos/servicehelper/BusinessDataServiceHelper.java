// Stand-in for the host's business data service: whole objects, copied out of the stand-in's store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject found = Store.findById(entity, pk);
        return found == null ? null : found.copy();
    }

    /**
     * selectProperties is ignored: all properties come back, where the host loads only those
     * listed.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entity, filters);
        DynamicObject[] objects = new DynamicObject[found.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = found.get(i).copy();
        }
        return objects;
    }

    /** pk -> object, in store order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : load(entity, null, filters)) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }
}
