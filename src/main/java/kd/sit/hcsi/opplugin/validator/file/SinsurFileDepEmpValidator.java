/*
 * Validates a batch of social-insurance files for people employed in several posts. It indexes the
 * files by id and hands the unique files, along with the dataSrc option, to
 * SinSurFileDepEmpHelper. It then maps each returned error back to its file. Each error map must
 * hold the file under "data" and the text under "errorMessage".
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.file.SinSurFileDepEmpHelper;

/**
 * --社保档案选择--申报雇佣多个人员的情况校验
 */
public class SinsurFileDepEmpValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The dataSrc option may be absent, in which case null is passed to the helper.
        String dataSrc = this.getOption().getVariableValue("dataSrc", null);

        //校验人员的多岗任职
        Map<Long, ExtendedDataEntity> dataEntityBySinSurFileIdMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(dataEntity -> dataEntity.getDataEntity().getLong("id"), dataEntity -> dataEntity,
                        (o1, o2) -> o1));

        // The map keeps only one entity per id, because the merge keeps the first. The helper
        // therefore sees each file once: with ids 5, 5 and 7 it receives two files.
        List<DynamicObject> sinSurFiles = dataEntityBySinSurFileIdMap.entrySet().stream().map(entry -> entry.getValue().getDataEntity()).collect(Collectors.toList());

        List<Map<String, Object>> errorResults =  SinSurFileDepEmpHelper.validateSinSurFileDepEmp(sinSurFiles, dataSrc);

        for (Map<String, Object> errorResult : errorResults) {
            DynamicObject sinSurFile = (DynamicObject) errorResult.get("data");
            String errorMessage = (String) errorResult.get("errorMessage");
            // The lookup works only if each returned file carries an id present in the map. The
            // error goes to the first entity that was kept for that id.
            ExtendedDataEntity extendedDataEntity = dataEntityBySinSurFileIdMap.get(sinSurFile.getLong("id"));
            addErrorMessage(extendedDataEntity, errorMessage);
        }
    }
}
