// Stand-in for the host's delete service.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    /** Removes the matching objects and returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }
}
