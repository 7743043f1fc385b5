// Stand-in for the host's query result row: values by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /** The column's value; a name that is not a column throws, so a misspelt name is caught. */
    public Object get(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("no column " + name + " in " + values.keySet());
        }
        return values.get(name);
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : DynamicObject.toLong(value);
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : (int) DynamicObject.toLong(value);
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : DynamicObject.toBoolean(value);
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicObject.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
