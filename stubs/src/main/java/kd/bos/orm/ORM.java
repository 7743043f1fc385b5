// Stand-in for the host's ORM: new data objects, ids and entity types.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public long genLongId(String entity) {
        return Store.nextId();
    }

    public long genLongId(MainEntityType type) {
        return Store.nextId();
    }

    public MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
