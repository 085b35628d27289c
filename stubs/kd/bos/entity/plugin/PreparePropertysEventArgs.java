/*
 * Stand-in for the host platform's event in which a plug-in names the fields to load. The
 * in-memory host keeps every field, so the list is only collected.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
