/*
 * Refuses social-insurance files whose saved copy is abandoned (status D). The saved copies are
 * read in one SinsurFileServiceHelper.queryFile call.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;

/**
 * 社保档案废弃校验器
 */
public class SinsurFileAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // All ids are collected first so the store is queried once for the whole batch.
        List<Long> fileIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Status is read from the stored copy and not from the entity in hand, so a file counts as
        // abandoned only once D has been saved.
        Set<Long> abandonedIds = Arrays.stream(SinsurFileServiceHelper.queryFile(fileIds))
            .filter(file -> "D".equals(file.getString("status")))
            .map(file -> file.getLong("id"))
            .collect(Collectors.toSet());
        for (ExtendedDataEntity entity : dataEntities) {
            // Files that are not in the store, or whose status is not D, pass.
            if (abandonedIds.contains(entity.getDataEntity().getLong("id"))) {
                // The message names the file by the number on the entity in hand.
                this.addFatalErrorMessage(entity, ResManager.loadKDString("社保档案{0}已废弃，不能执行此操作。", "SinsurFileAbandonValidator_0", "sit-hcsi-opplugin",
                    entity.getDataEntity().getString("number")));
            }
        }
    }
}
