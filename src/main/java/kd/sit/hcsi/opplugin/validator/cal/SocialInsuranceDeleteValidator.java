/*
 * Blocks deletion of task records whose personcount is above zero, adding one error per such
 * record and letting the rest go ahead.
 */
package kd.sit.hcsi.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 社保计算任务删除校验类
 */
public class SocialInsuranceDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taskDy = dataEntity.getDataEntity();
            // 存在于社保明细的任务
            int personCount = taskDy.getInt("personcount");
            if (personCount > 0) {
                String msg = ResManager.loadKDString("存在社保明细的社保计算任务无法删除。",
                        "SocialInsuranceDeleteValidator_0", "sit-hcsi-opplugin");
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
