/*
 * Stand-in for the host platform's query filter: "property = value" or "property in values",
 * evaluated in memory on a (dotted) property, comparing values as strings.
 */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object meets this filter. */
    public boolean test(DynamicObject dynamicObject) {
        Object actual = dynamicObject.get(property);
        if (actual == null) {
            return false;
        }
        Collection<?> expected = "in".equalsIgnoreCase(compare) ? (Collection<?>) value : Collections.singleton(value);
        return expected.stream().anyMatch(each -> String.valueOf(each).equals(actual.toString()));
    }
}
