/*
 * Stand-in for the HR base library's entity service: queries, stores and creates objects of one
 * entity in the host stand-in's in-memory store.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /** The stored objects that meet every filter, with all their fields. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return MemoryStore.query(entityName, filters);
    }

    /** Stores the objects; one with id 0 gets a new id. */
    public void update(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            MemoryStore.save(dynamicObject);
        }
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }
}
