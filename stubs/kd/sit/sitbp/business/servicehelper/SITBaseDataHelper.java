/*
 * Stand-in for the payroll base library's base-data helper: copies one object's values to another.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class SITBaseDataHelper {

    private SITBaseDataHelper() {
    }

    /**
     * Copies every value of src but id to dest. The callers pass null for the last two arguments.
     */
    public static void transferDynamicObject(DynamicObject src, DynamicObject dest, Set<String> excludeFields, Map<String, Object> fixedValues) {
        src.getValues().forEach((name, value) -> {
            if (!"id".equals(name)) {
                dest.set(name, value);
            }
        });
    }
}
