// Stand-in for the host's base data helpers: unit conversions read from the store.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BaseDataServiceHelper {
    /** The stored bd_measureunitconv row for the material and the pair of units, else null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId).and("srcunit", "=", srcUnitId)
                .and("desunit", "=", desUnitId);
        List<DynamicObject> found = Store.find("bd_measureunitconv", new QFilter[] {filter});
        return found.isEmpty() ? null : found.get(0).copy();
    }

    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
        // the stand-in keeps no base-data cache
    }
}
