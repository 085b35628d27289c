/*
 * Checks the basic fields of a social-insurance file on save: the insurance status must be filled
 * in, and the end date ("bsled") may not lie before the effective date ("bsed").
 */
package kd.sit.hcsi.opplugin.validator.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保档案保存校验器
 */
public class SinsurFileSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject dataEntity = entity.getDataEntity();
            if (!SITStringUtils.isNotEmpty(dataEntity.getString("sinsurstatus"))) {
                this.addFatalErrorMessage(entity, ResManager.loadKDString("参保状态不能为空。", "SinsurFileSaveValidator_1", "sit-hcsi-opplugin"));
            }
            if (SITDateTimeUtils.dayBefore(dataEntity.getDate("bsled"), dataEntity.getDate("bsed"))) {
                this.addFatalErrorMessage(entity, ResManager.loadKDString("失效日期不能早于生效日期。", "SinsurFileSaveValidator_2", "sit-hcsi-opplugin"));
            }
        }
    }
}
