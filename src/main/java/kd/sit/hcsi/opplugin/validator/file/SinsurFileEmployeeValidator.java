/*
 * Checks the employment record ("employee") of a social-insurance file: it must be filled in and
 * must belong to the file's person.
 */
package kd.sit.hcsi.opplugin.validator.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 社保档案任职经历校验器
 */
public class SinsurFileEmployeeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject dataEntity = entity.getDataEntity();
            // The null check comes first, so the person comparison below only runs when an
            // employment record is set.
            if (dataEntity.get("employee") == null) {
                this.addFatalErrorMessage(entity, ResManager.loadKDString("任职经历不能为空。", "SinsurFileEmployeeValidator_0", "sit-hcsi-opplugin"));
            } else if (dataEntity.getLong("employee.person.id") != dataEntity.getLong("person.id")) {
                // Persons are compared by id; the message names the employment record's own
                // person, for example E and 王一 when the file names 王二.
                this.addFatalErrorMessage(entity, ResManager.loadKDString("任职经历{0}属于人员{1}，与档案的人员不一致。", "SinsurFileEmployeeValidator_1", "sit-hcsi-opplugin",
                    dataEntity.getString("employee.empnumber"), dataEntity.getString("employee.person.name")));
            }
        }
    }
}
