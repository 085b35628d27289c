/*
 * Checks each social-insurance file's effective date ("bsed") against the employment period stored
 * on the file's employee. validate picks one of two passes by
 * SinsurFileServiceHelper.isNotValidator(). Both passes reject a missing date. For status "normal"
 * they either fail the file at once or, for the PAGE, IMPORT, API and SYNC data sources, defer it
 * to a second step. That step loads every deferred person's current-version hrpi_employee records
 * in one query and passes them to SinsurFileServiceHelper.matchEmployee, and showMsg or showErrMsg
 * turns a failed match into an error. Files with any other status fail only when dated before the
 * employment start.
 */
package kd.sit.hcsi.opplugin.validator.file;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 社保档案生效日期校验器
 * 1、任何情况下，都不能早于用工开始日期
 * 2、若[参保状态]=“正常缴纳”，必须在任职记录的用工开始日期和用工结束日期范围内
 */
public class SinsurFileBsedValidator extends AbstractValidator {

    /**
     * An empty batch returns before any option is read. When isNotValidator() is true the deferred
     * files end in checkBizDataWithoutEndDate, otherwise in checkBizData. The first scan is the
     * same either way.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        if (SinsurFileServiceHelper.isNotValidator()) {
            validateBsedWithoutEndDate();
        }
        else {
            validateBsed();
        }
    }

    /**
     * 校验逻辑:
     * 1、收集参保状态为【正常缴纳】的档案，并收集档案所在人员的id
     * 2、校验档案生效日期是否在用工期范围内
     * 3、若页面保存、接口保存、导入、档案同步 时，生效日期不在用工期范围内，则待校验业务表数据后自动更新用工期，其余场景则提示生效日期与用工期不一致
     * 4、待校验业务表数据，寻找符合生效日期的用工期范围，若能找到则更新用工期范围到档案上，否则提示生效日期与用工期不一致
     */
    private void validateBsed() {
        ExtendedDataEntity[] currDataEntities = this.dataEntities;
        // Both option variables are read once per batch. Only whether changeSinsurStatus is
        // present matters, and it picks the wording of the early-start error. dataSrc decides
        // whether a file is deferred.
        String changeSinSurStatus = this.getOption().getVariableValue("changeSinsurStatus", null);
        String dataSrc = this.getOption().getVariableValue("dataSrc", null);

        // Holds one entry per deferred file, keyed by the entity so each later error lands on the
        // right row. Several files of one person share the same person id as value.
        Map<ExtendedDataEntity, Long> needUpdateEmployeeMap = Maps.newHashMapWithExpectedSize(currDataEntities.length);
        // {0} is the start and {1} the end of the employment period stored on the file. The same
        // template is passed on for the fallback error in showMsg and showErrMsg.
        String msgTplWithDate = ResManager.loadKDString("“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“[{0} ~ {1}]”。",
                "SinsurFileBsedValidator_24", "sit-hcsi-opplugin");
        for (ExtendedDataEntity entity : currDataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Date effectDate = dataEntity.getDate("bsed");
            // A missing date ends all further checks on this file, so it is never deferred.
            if (effectDate == null) {
                this.addFatalErrorMessage(entity, ResManager.loadKDString("生效日期不能为空。", "SinsurFileSaveValidator_4", "sit-hcsi-opplugin"));
            }
            else {
                Date startDate = dataEntity.getDate("employee.startdate");
                Date endDate = dataEntity.getDate("employee.enddate");
                String sinSurStatus = dataEntity.getString("sinsurstatus");
                // With status "normal" the effective date must lie within [startDate, endDate], as
                // judged by SitDateUtil.isCover.
                if ("normal".equals(sinSurStatus)) {
                    if (!SitDateUtil.isCover(effectDate, startDate, endDate)) {
                        // Only these four sources get a second check against live employee
                        // records. Any other source, null included, fails at once and quotes the
                        // stored range, e.g. "[2021-01-01 ~ 2023-12-31]".
                        boolean needUpdate = "PAGE".equals(dataSrc) || "IMPORT".equals(dataSrc) || "API".equals(dataSrc) || "SYNC".equals(dataSrc);
                        if (needUpdate) {
                            needUpdateEmployeeMap.put(entity, dataEntity.getLong("person.id"));
                        }
                        else {
                            this.addFatalErrorMessage(entity, MessageFormat.format(msgTplWithDate, SITDateTimeUtils.format(startDate, "yyyy-MM-dd"), SITDateTimeUtils.format(endDate, "yyyy-MM-dd")));
                        }
                    }
                }
                else if (SITDateTimeUtils.dayBefore(effectDate, startDate)) {
                    // Both wordings quote the same start date; they differ only in text.
                    if (changeSinSurStatus != null) {
                        this.addFatalErrorMessage(entity, ResManager.loadKDString("生效日期不能早于用工开始日期：{0}。", "SinsurFileSaveValidator_5", "sit-hcsi-opplugin", SITDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                    }
                    else {
                        this.addFatalErrorMessage(entity, ResManager.loadKDString("档案基本信息的生效日期不能早于用工开始日期：{0}。", "SinsurFileSaveValidator_0", "sit-hcsi-opplugin", SITDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                    }
                }
            }
        }
        // Skips the employee query when no file was deferred.
        if (CollectionUtils.isEmpty(needUpdateEmployeeMap)) {
            return;
        }
        this.checkBizData(needUpdateEmployeeMap, dataSrc, msgTplWithDate);
    }

    /**
     * 待校验业务表数据，寻找符合生效日期的用工期范围，若能找到则更新用工期范围到档案上，否则提示生效日期与用工期不一致
     * @param needUpdateEmployeeMap 待校验业务数据map，key为档案dy，value为人员id
     * @param dataSrc               数据来源
     * @param msgTplWithDate        提示信息模版
     */
    public void checkBizData(Map<ExtendedDataEntity, Long> needUpdateEmployeeMap, String dataSrc, String msgTplWithDate) {
        // The set keeps each person id once in the IN filter, even when one person owns several
        // deferred files.
        HashSet<Long> personIds = Sets.newHashSet(needUpdateEmployeeMap.values());
        HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        QFilter personFilter = new QFilter("person.id", "in", personIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode());
        // Reads id, startdate, enddate and person.id of the current-version employee records only.
        DynamicObject[] currentEmployees = employeeServiceHelper.query("id,startdate,enddate,person.id", new QFilter[]{personFilter, currentFilter});
        // A person with no current record has no key here, so get returns null and the emptiness
        // check below treats that like an empty list.
        Map<Long, List<DynamicObject>> employeeMap = Arrays.stream(currentEmployees).collect(Collectors.groupingBy(ele -> ele.getLong("person.id")));
        String msgTplWithoutEmp = ResManager.loadKDString("在档案生效日期{0}未找到有效的人员，请检查社保档案生效日期、人员档案中的职业信息中的[用工开始日期,用工结束日期]是否正确",
                "SinsurFileBsedValidator_21", "sit-hcsi-opplugin");
        String msgTplWithEmp = ResManager.loadKDString("“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“{0}”。",
                "SinsurFileBsedValidator_22", "sit-hcsi-opplugin");
        for (Map.Entry<ExtendedDataEntity, Long> entry : needUpdateEmployeeMap.entrySet()) {
            Long personId = entry.getValue();
            ExtendedDataEntity entity = entry.getKey();
            DynamicObject dataEntity = entity.getDataEntity();
            Date effectDate = dataEntity.getDate("bsed");
            List<DynamicObject> employees = employeeMap.get(personId);
            // With no record there is no range to quote, so the message shows the effective date
            // itself.
            if (CollectionUtils.isEmpty(employees)) {
                this.addFatalErrorMessage(entity, MessageFormat.format(msgTplWithoutEmp, SITDateTimeUtils.format(effectDate, "yyyy-MM-dd")));
            }
            else {
                // matchEmployee gets the file, all of that person's current records, false and
                // dataSrc. Only a failed result adds an error; a success adds nothing in this
                // validator.
                BaseResult<?> result = SinsurFileServiceHelper.matchEmployee(dataEntity, employees, false, dataSrc);
                if (!result.isSuccess()) {
                    this.showMsg(dataEntity, dataSrc, entity, msgTplWithEmp, result, msgTplWithDate);
                }
            }
        }
    }



    /**
     * 校验逻辑:
     * 1、校验档案生效日期是否在用工开始日期范围内
     * 2、生效日期不在用工开始日期范围内时，在用工开始日期之前，则提示生效日期与用工期不匹配
     */
    private void validateBsedWithoutEndDate() {
        // Repeats the scan of validateBsed step by step; only the handling of deferred files
        // differs. A change to the first scan usually has to be made in both methods.
        ExtendedDataEntity[] currDataEntities = this.dataEntities;
        String changeSinSurStatus = this.getOption().getVariableValue("changeSinsurStatus", null);
        String dataSrc = this.getOption().getVariableValue("dataSrc", null);

        Map<ExtendedDataEntity, Long> needUpdateEmployeeMap = Maps.newHashMapWithExpectedSize(currDataEntities.length);
        String msgTplWithDate = ResManager.loadKDString("“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“[{0} ~ {1}]”。",
                "SinsurFileBsedValidator_24", "sit-hcsi-opplugin");
        for (ExtendedDataEntity entity : currDataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Date effectDate = dataEntity.getDate("bsed");
            if (effectDate == null) {
                this.addFatalErrorMessage(entity, ResManager.loadKDString("生效日期不能为空。", "SinsurFileSaveValidator_4", "sit-hcsi-opplugin"));
            }
            else {
                Date startDate = dataEntity.getDate("employee.startdate");
                Date endDate = dataEntity.getDate("employee.enddate");
                String sinSurStatus = dataEntity.getString("sinsurstatus");
                if ("normal".equals(sinSurStatus)) {
                    if (!SitDateUtil.isCover(effectDate, startDate, endDate)) {
                        boolean needUpdate = "PAGE".equals(dataSrc) || "IMPORT".equals(dataSrc) || "API".equals(dataSrc) || "SYNC".equals(dataSrc);
                        if (needUpdate) {
                            needUpdateEmployeeMap.put(entity, dataEntity.getLong("person.id"));
                        }
                        else {
                            this.addFatalErrorMessage(entity, MessageFormat.format(msgTplWithDate, SITDateTimeUtils.format(startDate, "yyyy-MM-dd"), SITDateTimeUtils.format(endDate, "yyyy-MM-dd")));
                        }
                    }
                }
                else if (SITDateTimeUtils.dayBefore(effectDate, startDate)) {
                    if (changeSinSurStatus != null) {
                        this.addFatalErrorMessage(entity, ResManager.loadKDString("生效日期不能早于用工开始日期：{0}。", "SinsurFileSaveValidator_5", "sit-hcsi-opplugin", SITDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                    }
                    else {
                        this.addFatalErrorMessage(entity, ResManager.loadKDString("档案基本信息的生效日期不能早于用工开始日期：{0}。", "SinsurFileSaveValidator_0", "sit-hcsi-opplugin", SITDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                    }
                }
            }
        }
        if (CollectionUtils.isEmpty(needUpdateEmployeeMap)) {
            return;
        }
        // Runs once after the loop, so all deferred files share one employee query.
        this.checkBizDataWithoutEndDate(needUpdateEmployeeMap, dataSrc, msgTplWithDate);
    }


    /**
     * 待校验业务表数据，寻找符合生效日期的用工开始日期，若能找到则更新用工开始日期到档案上，否则判断生效日期与最早的用工开始日期判断
     * 生效日期早于用工开始日期则提示生效日期与用工期不一致
     * @param needUpdateEmployeeMap 待校验业务数据map，key为档案dy，value为人员id
     * @param dataSrc               数据来源
     * @param msgTplWithDate        提示信息模版
     */
    public void checkBizDataWithoutEndDate(Map<ExtendedDataEntity, Long> needUpdateEmployeeMap, String dataSrc, String msgTplWithDate) {
        HashSet<Long> personIds = Sets.newHashSet(needUpdateEmployeeMap.values());
        HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        QFilter personFilter = new QFilter("person.id", "in", personIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode());
        DynamicObject[] currentEmployees = employeeServiceHelper.query("id,startdate,enddate,person.id", new QFilter[]{personFilter, currentFilter});
        Map<Long, List<DynamicObject>> employeeMap = Arrays.stream(currentEmployees).collect(Collectors.groupingBy(ele -> ele.getLong("person.id")));
        String msgTplWithoutEmp = ResManager.loadKDString("在档案生效日期{0}未找到有效的人员，请检查社保档案生效日期、人员档案中的职业信息中的[用工开始日期,用工结束日期]是否正确",
                "SinsurFileBsedValidator_21", "sit-hcsi-opplugin");
        String msgTplWithEmp = ResManager.loadKDString("“参保状态=正常缴纳”时，档案生效日期应在人员的[用工开始日期˜用工结束日期]范围内，通过查找该人员的职业信息，档案生效日期可填入的值范围是“{0}”。",
                "SinsurFileBsedValidator_22", "sit-hcsi-opplugin");
        for (Map.Entry<ExtendedDataEntity, Long> entry : needUpdateEmployeeMap.entrySet()) {
            Long personId = entry.getValue();
            ExtendedDataEntity entity = entry.getKey();
            DynamicObject dataEntity = entity.getDataEntity();
            Date effectDate = dataEntity.getDate("bsed");
            List<DynamicObject> employees = employeeMap.get(personId);
            if (CollectionUtils.isEmpty(employees)) {
                this.addFatalErrorMessage(entity, MessageFormat.format(msgTplWithoutEmp, SITDateTimeUtils.format(effectDate, "yyyy-MM-dd")));
            }
            else {
                // Finds the earliest startdate among the person's current records. For example,
                // records starting 2020-03-01 and 2018-07-01 give 2018-07-01, which showErrMsg
                // later uses as the lower bound.
                Date firstStartDate = null;
                for (DynamicObject employee : employees) {
                    Date startdate = employee.getDate("startdate");
                    if (firstStartDate == null || startdate.before(firstStartDate)) {
                        firstStartDate=startdate;
                    }
                }
                // Same matchEmployee call as in checkBizData; only the reporting of a failure
                // differs.
                BaseResult<?> result = SinsurFileServiceHelper.matchEmployee(dataEntity, employees, false, dataSrc);
                if (!result.isSuccess()) {
                    this.showErrMsg(dataEntity, result, entity, msgTplWithEmp, msgTplWithDate, firstStartDate, effectDate);
                }
            }
        }
    }

    /**
     * Chooses between matchEmployee's message and the stored range. Because && binds tighter than
     * ||, IMPORT always gets the first branch, PAGE only when the file was loaded from the
     * database. API, SYNC and new PAGE files get the stored-range message.
     */
    public void showMsg(DynamicObject dataEntity, String dataSrc, ExtendedDataEntity entity, String msgTplWithEmp, BaseResult<?> result, String msgTplWithDate) {
        if (dataEntity.getDataEntityState().getFromDatabase() && "PAGE".equals(dataSrc) || "IMPORT".equals(dataSrc)) {
            this.addFatalErrorMessage(entity, MessageFormat.format(msgTplWithEmp, result.getMessage()));
        }
        else {
            Date startDate = dataEntity.getDate("employee.startdate");
            Date endDate = dataEntity.getDate("employee.enddate");
            this.addFatalErrorMessage(entity, MessageFormat.format(msgTplWithDate, SITDateTimeUtils.format(startDate, "yyyy-MM-dd"), SITDateTimeUtils.format(endDate, "yyyy-MM-dd")));
        }
    }

    /**
     * For operation "save" or "donothing_savevalidator" on a file not yet in the database, a
     * failed match is always an error. It prefers matchEmployee's message and falls back to the
     * stored range when that message is empty. In every other case it fails only if the effective
     * date lies before firstStartDate. For example, 2018-06-15 against 2018-07-01 fails, while
     * 2019-01-01 passes even though the match failed.
     */
    public void showErrMsg(DynamicObject dataEntity, BaseResult<?> result, ExtendedDataEntity entity, String msgTplWithEmp, String msgTplWithDate, Date firstStartDate,Date effectDate) {
        if ((SITStringUtils.equals(this.getOperateKey(), "save") || SITStringUtils.equals(this.getOperateKey(), "donothing_savevalidator")) && !dataEntity.getDataEntityState().getFromDatabase()) {
            if (SITStringUtils.isNotEmpty(result.getMessage())) {
                this.addFatalErrorMessage(entity, MessageFormat.format(msgTplWithEmp, result.getMessage()));
            }
            else {
                Date startDate = dataEntity.getDate("employee.startdate");
                Date endDate = dataEntity.getDate("employee.enddate");
                this.addFatalErrorMessage(entity, MessageFormat.format(msgTplWithDate, SITDateTimeUtils.format(startDate, "yyyy-MM-dd"), SITDateTimeUtils.format(endDate, "yyyy-MM-dd")));
            }
        }
        else {
            // A null firstStartDate adds no error.
            if (firstStartDate!=null && SITDateTimeUtils.dayBefore(effectDate, firstStartDate)) {
                this.addFatalErrorMessage(entity, ResManager.loadKDString("档案基本信息的生效日期不能早于用工开始日期：{0}。", "SinsurFileSaveValidator_0", "sit-hcsi-opplugin", SITDateTimeUtils.format(firstStartDate, "yyyy-MM-dd")));
            }
        }
    }

}
