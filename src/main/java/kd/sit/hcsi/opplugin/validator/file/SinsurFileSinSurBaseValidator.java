/*
 * Checks the contribution-base records (hcsi_sinsurbase) of social-insurance files: each one's base
 * must be above zero. The records of the whole batch are read in one query.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 社保档案缴费基数校验器
 */
public class SinsurFileSinSurBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> fileIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // One query reads the bases of all files in the batch, with only the file id and the base
        // amount.
        DynamicObject[] bases = new HRBaseServiceHelper("hcsi_sinsurbase").query("sinsurfile.id,base", new QFilter("sinsurfile.id", "in", fileIds).toArray());
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            // Each file scans the whole result for its own bases; a base that is null, 0 or
            // negative fails, while 3000 or 5000 passes, and a file with no bases passes.
            boolean hasBadBase = Arrays.stream(bases)
                .filter(base -> base.getLong("sinsurfile.id") == dataEntity.getLong("id"))
                .anyMatch(base -> base.getBigDecimal("base") == null || base.getBigDecimal("base").compareTo(BigDecimal.ZERO) <= 0);
            if (hasBadBase) {
                // At most one message per file, however many of its bases fail.
                this.addFatalErrorMessage(entity, ResManager.loadKDString("社保档案{0}的缴费基数必须大于0。", "SinsurFileSinSurBaseValidator_0", "sit-hcsi-opplugin",
                    dataEntity.getString("number")));
            }
        }
    }
}
