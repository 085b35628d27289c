/*
 * Multi-post check of social-insurance files: a person employed in several posts may hold one
 * current file per employment record, so a file whose employment record already has another
 * current file (another boid) is reported.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 社保档案多岗任职校验
 */
public class SinSurFileDepEmpHelper {

    private SinSurFileDepEmpHelper() {
    }

    /**
     * 校验每个任职记录只有一份当前版本的社保档案
     * @param sinSurFiles 待校验档案
     * @param dataSrc     数据来源
     * @return 错误信息，data为档案，errorMessage为提示
     */
    public static List<Map<String, Object>> validateSinSurFileDepEmp(List<DynamicObject> sinSurFiles, String dataSrc) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        List<Map<String, Object>> errorResults = new ArrayList<>(10);
        for (DynamicObject sinSurFile : sinSurFiles) {
            long employeeId = sinSurFile.getLong("employee.id");
            if (employeeId == 0L) {
                continue;
            }
            QFilter[] filters = {new QFilter("employee.id", "=", employeeId),
                new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode())};
            for (DynamicObject existFile : fileHelper.query("id,boid,number", filters)) {
                if (existFile.getLong("boid") != sinSurFile.getLong("boid")) {
                    Map<String, Object> errorResult = new HashMap<>(2);
                    errorResult.put("data", sinSurFile);
                    errorResult.put("errorMessage", ResManager.loadKDString("人员{0}的任职记录{1}已有社保档案{2}，同一任职记录只能有一份社保档案。",
                        "SinSurFileDepEmpHelper_0", "sit-hcsi-business",
                        sinSurFile.getString("employee.person.name"), sinSurFile.getString("employee.empnumber"), existFile.getString("number")));
                    errorResults.add(errorResult);
                    break;
                }
            }
        }
        return errorResults;
    }
}
