/*
 * Checks social-insurance files saved by an import (option dataSrc = IMPORT): the welfare payer
 * must be filled in. Files from other sources pass.
 */
package kd.sit.hcsi.opplugin.validator.file;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 社保档案导入保存校验器
 */
public class SinsurSalaryFileImportSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"IMPORT".equals(this.getOption().getVariableValue("dataSrc", null))) {
            return;
        }
        for (ExtendedDataEntity entity : getDataEntities()) {
            if (entity.getDataEntity().get("welfarepayer") == null) {
                this.addFatalErrorMessage(entity, ResManager.loadKDString("导入的社保档案，社保缴纳单位不能为空。", "SinsurSalaryFileImportSaveValidator_0", "sit-hcsi-opplugin"));
            }
        }
    }
}
