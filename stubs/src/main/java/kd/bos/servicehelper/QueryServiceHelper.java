// Stand-in for the host's query service, over the stand-in's store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return Store.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return Store.query(entity, selectFields, filters, orderBy, top);
    }

    /** The rows as plain objects whose properties are the columns. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        try (DataSet dataSet = Store.query(entity, selectFields, filters, orderBy, top)) {
            Field[] fields = dataSet.getRowMeta().getFields();
            for (Row row : dataSet) {
                DynamicObject object = rows.addNew();
                for (Field field : fields) {
                    object.set(field.getName(), row.get(field.getName()));
                }
            }
        }
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.findById(entity, pk) != null;
    }
}
