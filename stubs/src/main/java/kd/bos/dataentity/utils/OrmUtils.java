// Stand-in for the host's ORM helpers: cloning a data object.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class OrmUtils {
    /** A deep copy of the data object; the flags of the host are not needed here. */
    public static Object clone(Object dataEntity, MainEntityType type, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return ((DynamicObject) dataEntity).copy();
    }
}
