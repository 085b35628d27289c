/*
 * Stand-in for the host platform's operation service: runs one operation of an entity as the
 * module's metadata.properties registers it ("ENTITY.op.KEY=TYPE,CLASS[,CLASS...]"). Plug-ins are
 * created and asked for their validators, every validator runs over the entities, the entities
 * with an error are left out, then the plug-in hooks and the type's own action run in order.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        String registration = MainEntityType.readMetadata(entityNumber + ".op." + operationKey);
        if (registration == null) {
            throw new IllegalArgumentException("operation not registered: " + entityNumber + "." + operationKey);
        }
        String[] parts = registration.split("\\s*,\\s*");
        String type = parts[0];
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        if ("save".equals(type)) {
            Arrays.stream(dataEntities).filter(dy -> dy.getLong("id") == 0L).forEach(dy -> dy.set("id", MemoryStore.newId()));
        }

        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            Object instance = newInstance(parts[i]);
            if (instance instanceof AbstractOperationServicePlugIn) {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) instance;
                plugIn.initialize(MainEntityType.of(entityNumber), result);
                plugIn.onPreparePropertys(new PreparePropertysEventArgs());
                AddValidatorsEventArgs addValidatorsArgs = new AddValidatorsEventArgs();
                plugIn.onAddValidators(addValidatorsArgs);
                validators.addAll(addValidatorsArgs.getValidators());
                plugIns.add(plugIn);
            } else {
                validators.add((AbstractValidator) instance);
            }
        }

        ExtendedDataEntity[] extendedDataEntities = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        Set<DynamicObject> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(extendedDataEntities, operationKey, operateOption);
            validator.validate();
            result.getValidateMessages().addAll(validator.getMessages());
            validator.getFailedEntities().forEach(entity -> failed.add(entity.getDataEntity()));
        }
        result.setSuccess(failed.isEmpty());
        DynamicObject[] passed = Arrays.stream(dataEntities).filter(dy -> !failed.contains(dy)).toArray(DynamicObject[]::new);
        if (passed.length == 0) {
            return result;
        }

        plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(passed)));
        plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(passed)));
        // Unlike the platform, which runs the transaction hooks and the save or delete inside one
        // database transaction, this stub opens none, so if one entity's action throws, the
        // entities before it stay in MemoryStore and the end and after hooks are skipped.
        for (DynamicObject dataEntity : passed) {
            runAction(type, entityNumber, dataEntity);
        }
        plugIns.forEach(plugIn -> plugIn.endOperationTransaction(new EndOperationTransactionArgs(passed)));
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(passed)));
        return result;
    }

    private static void runAction(String type, String entityNumber, DynamicObject dataEntity) {
        switch (type) {
            case "save":
                if (dataEntity.getString("status") == null || dataEntity.getString("status").isEmpty()) {
                    dataEntity.set("status", "A");
                }
                MemoryStore.save(dataEntity);
                break;
            case "submit":
                dataEntity.set("status", "B");
                MemoryStore.save(dataEntity);
                break;
            case "audit":
                dataEntity.set("status", "C");
                MemoryStore.save(dataEntity);
                break;
            case "delete":
                MemoryStore.delete(entityNumber, dataEntity.getLong("id"));
                break;
            case "donothing":
                break;
            default:
                throw new IllegalArgumentException("unknown operation type: " + type);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
