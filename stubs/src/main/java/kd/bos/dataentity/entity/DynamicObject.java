// Stand-in for the host's data object: a row of an entity with named properties and no metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {
    private final String entityNumber;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public MainEntityType getDataEntityType() {
        return new MainEntityType(entityNumber);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** The property; when absent and the name has dots, the value found by walking the path. */
    public Object get(String name) {
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        String[] steps = name.split("\\.");
        Object current = this;
        for (String step : steps) {
            if (current instanceof DynamicObject) {
                current = ((DynamicObject) current).values.get(step);
            } else if (current != null && "id".equals(step)) {
                // a plain value standing for a reference is its own id
            } else {
                return null;
            }
        }
        return current;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = toBigDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(entityNumber + "." + name);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy: new maps, entry collections copied row by row, referenced objects shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityNumber);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getEntityNumber());
                for (DynamicObject row : rows) {
                    rowsCopy.add(row.copy());
                }
                value = rowsCopy;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    @Override
    public String toString() {
        return entityNumber + values;
    }
}
