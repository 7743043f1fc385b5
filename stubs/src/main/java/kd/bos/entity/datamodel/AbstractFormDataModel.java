// Stand-in for the host's form data model, kept in memory.
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {
    private final Map<String, Object> header = new LinkedHashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();

    @Override
    public Object getValue(String key) {
        return header.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject entryRow = findRow(row);
        return entryRow == null ? null : entryRow.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        header.put(key, value);
    }

    /**
     * The row is looked up in the first entry long enough, not in the field's own entry as in the
     * host.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject entryRow = findRow(row);
        if (entryRow == null) {
            throw new IndexOutOfBoundsException("no entry has row " + row);
        }
        entryRow.set(key, value);
    }

    /** A (key, row) call addresses the first entry that has that row. */
    private DynamicObject findRow(int row) {
        for (DynamicObjectCollection rows : entries.values()) {
            if (row >= 0 && row < rows.size()) {
                return rows.get(row);
            }
        }
        return null;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (Map<String, Object> rowValues : values.rows()) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> value : rowValues.entrySet()) {
                row.set(value.getKey(), value.getValue());
            }
        }
    }

    @Override
    public void beginInit() {
        // the stand-in raises no change events, so there is nothing to hold back
    }

    @Override
    public void endInit() {
        // see beginInit
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return entries.computeIfAbsent(entry, DynamicObjectCollection::new);
    }
}
