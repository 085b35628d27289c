/*
 * Blocks a change of insurance status ("sinsurstatus") when the file's "status" is neither "A" nor
 * "C", or when the requested status equals the one already saved. validate runs both checks over
 * the whole batch, and each adds its own fatal error, so one file can receive two messages. The
 * second check reloads the saved files in a single SinsurFileServiceHelper.queryFile call and
 * pairs them with the form entities by id.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

/**
 * 参保档案 变更参保状态校验器
 */
public class SinsurFileChangeStatusValidator extends AbstractValidator implements SinsurFileConstants {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 档案状态校验
        validateFileStatus(dataEntities);
        // 参保状态校验
        validateSinsurStatus(dataEntities);
    }

    /**
     * 档案状态为A或C时允许变更参保状态
     */
    private void validateFileStatus(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String fileStatus = dataEntity.getString("status");
            // Any value other than "A" or "C", null included, fails with the shared text from
            // HCSIErrInfoEnum.FILE_CHANGE_INSURE_STATUS.
            if (!"A".equals(fileStatus) && !"C".equals(fileStatus)) {
                this.addFatalErrorMessage(extendedDataEntity, HCSIErrInfoEnum.FILE_CHANGE_INSURE_STATUS.getErrInfo());
            }
        }
    }

    /**
     * 变更参保状态 调整后参保状态【sinsurstatus】不能等于当前参保状态【sinsurstatus】
     */
    private void validateSinsurStatus(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Gathers all ids in batch order so one query serves the whole batch.
        List<Long> fileIds = new ArrayList<Long>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            fileIds.add(dataEntity.getLong("id"));
        }
        DynamicObject[] queryResult = SinsurFileServiceHelper.queryFile(fileIds);
        // When no saved file comes back there is nothing to compare, and the whole batch passes
        // this check.
        if (queryResult == null || queryResult.length == 0) {
            return;
        }
        // Indexes the saved files by id so each form entity finds its stored copy directly.
        Map<Long, DynamicObject> dbFileMap = new HashMap<>(queryResult.length);
        for (int i = 0; i < queryResult.length; i++) {
            DynamicObject dynamicObject = queryResult[i];
            dbFileMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long key = dataEntity.getLong("id");
            DynamicObject dbFileDy = dbFileMap.get(key);
            // A file with no saved copy is skipped by this check.
            if (dbFileDy == null) {
                continue;
            }
            // 调整后参保状态不能等于当前参保状态
            String dbSinsurstatus = dbFileDy.getString("sinsurstatus");
            String formSinsurstatus = dataEntity.getString("sinsurstatus");
            // Compares the saved status with the requested status. On a match the message names
            // that status, e.g. "normal" is shown through its localized label.
            if (dbSinsurstatus.equals(formSinsurstatus)) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("调整后参保状态不能等于当前参保状态【{0}】。",
                                "SinsurFileChangeStatusValidator_0", "sit-hcsi-opplugin",
                                getSinsurStatusDesc(dataEntity.getString("sinsurstatus"))));
            }
        }
    }

    /**
     * 参保状态 转译
     */
    private String getSinsurStatusDesc(String sinsurStatus) {
        // Only "normal" and "seal" have localized labels; any other code is returned as it stands
        // and shown raw in the message.
        switch (sinsurStatus) {
            case "normal":
                return ResManager.loadKDString("正常缴纳", "SinsurFileChangeStatusValidator_1",
                        "sit-hcsi-opplugin");
            case "seal":
                return ResManager.loadKDString("停止缴纳", "SinsurFileChangeStatusValidator_2",
                        "sit-hcsi-opplugin");
            default :
                return sinsurStatus;
        }
    }

}
