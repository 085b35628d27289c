/*
 * Stand-in for the host platform's database: every entity's objects kept in memory by id. Stored
 * objects are copies; a query hands out copies flagged as loaded from the database.
 */
package kd.bos.orm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long lastId = 100000L;

    private MemoryStore() {
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** Stores a copy of the object; an object with id 0 gets a new id first. */
    public static synchronized void save(DynamicObject dynamicObject) {
        if (dynamicObject.getLong("id") == 0L) {
            dynamicObject.set("id", newId());
        }
        table(dynamicObject.getDataEntityType().getName()).put(dynamicObject.getLong("id"), dynamicObject.copy(false));
    }

    public static synchronized DynamicObject[] query(String entityName, QFilter[] filters) {
        return table(entityName).values().stream()
            .filter(dy -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(dy)))
            .map(dy -> dy.copy(true))
            .toArray(DynamicObject[]::new);
    }

    public static synchronized void delete(String entityName, long id) {
        table(entityName).remove(id);
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }
}
