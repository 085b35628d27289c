/*
 * Stand-in for the host platform's validator base class. The host hands in the entities, the
 * operate key and the option, calls validate(), then reads the messages and the failed entities.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private final List<String> messages = new ArrayList<>();
    private final Set<ExtendedDataEntity> failedEntities = Collections.newSetFromMap(new IdentityHashMap<>());

    public abstract void validate();

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(message);
        failedEntities.add(dataEntity);
    }

    public List<String> getMessages() {
        return messages;
    }

    public Set<ExtendedDataEntity> getFailedEntities() {
        return failedEntities;
    }
}
