/*
 * Stand-in for the host platform's arguments of the hook called before the operation's transaction.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationEventArgs {

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
