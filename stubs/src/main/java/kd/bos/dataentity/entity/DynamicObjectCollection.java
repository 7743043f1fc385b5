// Stand-in for the host's entry collection: the rows of one entry of a data object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final String entityNumber;

    public DynamicObjectCollection(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    String getEntityNumber() {
        return entityNumber;
    }

    /** Appends a new empty row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityNumber);
        add(row);
        return row;
    }
}
