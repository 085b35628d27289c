/*
 * Stand-in for the host platform's arguments of the hook called at the start of the operation's transaction.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperationEventArgs {

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
