/*
 * Rejects deletion of detail rows whose calstatus is neither "0" nor "1". Each such row is
 * reported separately, with its file number put into the message.
 */
package kd.sit.hcsi.opplugin.validator.cal;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保明细删除校验
 */
public class SocialInsuranceDeleteCalPersonValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity detailExDy : dataEntities) {
            DynamicObject detailDy = detailExDy.getDataEntity();
            String calStatus = detailDy.getString("calstatus");
            // The file number is read through the linked sinsurfilev record and is used only to
            // build the message.
            String fileNumber = detailDy.getString("sinsurfilev.number");
            // 校验状态
            if (!SITStringUtils.equals(calStatus, "0") && !SITStringUtils.equals(calStatus, "1")) {
                String msg = ResManager.loadKDString("只能删除状态为已计算或计算失败的社保档案。",
                        "SocialInsuranceDeleteCalPersonValidator_0", "sit-hcsi-opplugin");
                // MessageFormat puts the file number into any {0} placeholder in the loaded text;
                // text without a placeholder comes back unchanged apart from quote handling.
                String format = MessageFormat.format(msg, fileNumber);
                this.addErrorMessage(detailExDy, format);
            }

        }
    }
}
