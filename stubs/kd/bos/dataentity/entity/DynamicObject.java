/*
 * Stand-in for the host platform's data object: values kept by property name in memory. A dotted
 * name such as "employee.startdate" walks through the referenced DynamicObjects.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /** A new object of the same entity with the same values (references are shared). */
    public DynamicObject copy(boolean fromDatabase) {
        DynamicObject copy = new DynamicObject(entityName);
        copy.values.putAll(values);
        copy.dataEntityState.fromDatabase = fromDatabase;
        return copy;
    }

    public MainEntityType getDataEntityType() {
        return MainEntityType.of(entityName);
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    /** Whether the object was loaded from the store. */
    public static class DataEntityState {

        private boolean fromDatabase;

        public boolean getFromDatabase() {
            return fromDatabase;
        }
    }
}
