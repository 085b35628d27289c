/*
 * Services for social-insurance files used by the file plug-ins and validators: the setting that
 * switches off the employment end-date check, matching a file to an employment record, the default
 * values of a saved file, and the audit of the files' contribution-base records.
 */
package kd.sit.hcsi.business.file;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 社保档案服务
 */
public class SinsurFileServiceHelper {

    /**
     * 关闭“生效日期不能晚于用工结束日期”校验的系统参数
     */
    private static final String NOT_VALIDATOR_KEY = "hcsi.sinsurfile.notvalidator";

    private static final String SINSUR_FILE = "hcsi_sinsurfile";

    private static final String SINSUR_BASE = "hcsi_sinsurbase";

    private SinsurFileServiceHelper() {
    }

    /**
     * 是否不校验用工结束日期，由系统参数 hcsi.sinsurfile.notvalidator 控制，默认校验
     */
    public static boolean isNotValidator() {
        // Boolean.getBoolean reads a JVM system property and is true only if its value is "true",
        // ignoring case; when the property is unset the check stays on.
        return Boolean.getBoolean(NOT_VALIDATOR_KEY);
    }

    /**
     * 在人员的任职记录中寻找用工期覆盖档案生效日期的记录，找到则回写到档案的任职经历上
     * @param sinSurFile 社保档案
     * @param employees  人员当前版本的任职记录
     * @param needSave   调用方均为 false：匹配结果只写到档案上，随当前操作保存
     * @param dataSrc    数据来源
     * @return 找不到时失败，信息列出每条任职记录的用工期
     */
    public static BaseResult<?> matchEmployee(DynamicObject sinSurFile, List<DynamicObject> employees, boolean needSave, String dataSrc) {
        Date effectDate = sinSurFile.getDate("bsed");
        // Records are tried in list order and the first period that covers the date wins; for
        // example, with [2018-01-01 ~ 2019-12-31] and [2020-01-01 ~ ], a date of 2019-06-01 picks
        // the first record.
        for (DynamicObject employee : employees) {
            if (SitDateUtil.isCover(effectDate, employee.getDate("startdate"), employee.getDate("enddate"))) {
                // The match is set only on the file object in hand, so it is stored together with
                // the current operation.
                sinSurFile.set("employee", employee);
                return BaseResult.success();
            }
        }
        // The failure text lists every period, joined by 、; an open end date prints as empty, for
        // example [2018-01-01 ~ 2019-12-31]、[2020-01-01 ~ ]. An empty list gives an empty text.
        String ranges = employees.stream()
            .map(employee -> "[" + SITDateTimeUtils.format(employee.getDate("startdate"), "yyyy-MM-dd") + " ~ "
                + SITDateTimeUtils.format(employee.getDate("enddate"), "yyyy-MM-dd") + "]")
            .collect(Collectors.joining("、"));
        return BaseResult.fail(ranges);
    }

    /**
     * 设置档案默认值：业务ID、失效日期、当前版本
     */
    public static void setSinSurFileDefaultValue(DynamicObject[] sinSurFiles) {
        for (DynamicObject sinSurFile : sinSurFiles) {
            // A boid of 0 means it was never set, so the first version takes its own id as boid;
            // this needs the id to be assigned already, or boid stays 0.
            if (sinSurFile.getLong("boid") == 0L) {
                sinSurFile.set("boid", sinSurFile.getLong("id"));
            }
            if (sinSurFile.getDate("bsled") == null) {
                // Files saved without an end date are given the maximum date, 2999-12-31 in the
                // tests, so the version is open-ended.
                sinSurFile.set("bsled", BaseDataHisHelper.getMaxBsled());
            }
            // Only a missing flag is filled in, so a version already marked "0" keeps that mark.
            if (sinSurFile.getString("iscurrentversion") == null) {
                sinSurFile.set("iscurrentversion", YesOrNoEnum.YES.getCode());
            }
        }
    }

    /**
     * 档案下挂的多实体数据（缴费基数）id，按实体标识分组；没有时为空
     */
    public static Map<String, List<Long>> getFileMultiEntityPkIds(EndOperationTransactionArgs args) {
        List<Long> fileIds = Arrays.stream(args.getDataEntities()).map(file -> file.getLong("id")).collect(Collectors.toList());
        DynamicObject[] bases = new HRBaseServiceHelper(SINSUR_BASE).query("id", new QFilter("sinsurfile.id", "in", fileIds).toArray());
        if (bases.length == 0) {
            // An empty map tells the caller that there is no related data to audit.
            return Collections.emptyMap();
        }
        // The only key is hcsi_sinsurbase, holding the base ids of every file in the operation.
        return Collections.singletonMap(SINSUR_BASE, Arrays.stream(bases).map(base -> base.getLong("id")).collect(Collectors.toList()));
    }

    /**
     * 审核档案下挂的多实体数据
     */
    public static void auditFileRelatedData(String entityName, List<Long> pkIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject[] relatedData = serviceHelper.query("id,status", new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject dynamicObject : relatedData) {
            // Every listed row is set to audited (C) whatever its status was, then all of them are
            // written in one update.
            dynamicObject.set("status", "C");
        }
        serviceHelper.update(relatedData);
    }

    /**
     * 按id查询已保存的档案
     */
    public static DynamicObject[] queryFile(List<Long> fileIds) {
        // Only id, number, status and sinsurstatus are loaded, which is enough for the status
        // checks that call this.
        return new HRBaseServiceHelper(SINSUR_FILE).query("id,number,status,sinsurstatus", new QFilter("id", "in", fileIds).toArray());
    }
}
