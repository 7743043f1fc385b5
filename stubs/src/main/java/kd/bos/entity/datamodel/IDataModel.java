// Stand-in for the host's form data model: header values by key and entries by name.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void deleteEntryData(String entry);

    void batchCreateNewEntryRow(String entry, TableValueSetter values);

    void beginInit();

    void endInit();

    /** The rows of an entry. */
    DynamicObjectCollection getEntryEntity(String entry);
}
