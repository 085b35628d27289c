/*
 * Stand-in for the host platform's operation event arguments: the entities that passed validation.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperationEventArgs {

    private final DynamicObject[] dataEntities;

    protected OperationEventArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
