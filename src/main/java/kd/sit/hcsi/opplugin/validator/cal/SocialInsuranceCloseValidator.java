/*
 * Checks the close and cancel-close operations on task records, and validate picks one check by
 * operate key. Closing is rejected for a task whose taskstatus is already "1". It is also rejected
 * for a task with any hcsi_calperson row whose calstatus is not "2", and for a task with no such
 * rows at all. Cancelling is rejected unless taskstatus is "1". Each error is attached to its own
 * entity, so one record can collect more than one message.
 */
package kd.sit.hcsi.opplugin.validator.cal;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SocialInsuranceCloseValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty or null batch has nothing to check.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Any operate key other than these two passes with no checks.
        if ("donothing_close".equals(this.getOperateKey())) {
            checkClose();
        } else if ("donothing_cancel".equals(this.getOperateKey())) {
            checkCancelClose();
        }
    }

    /**
     * 关闭
     */
    private void checkClose() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> taskIds = new HashSet<>(16);
        // Tasks that are already closed are remembered here, so the second pass does not also
        // report them as having no detail rows.
        Set<Long> closedTaskIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if ("1".equals(dataEntity.getDataEntity().getString("taskstatus"))) {
                String msg = ResManager.loadKDString("社保任务已关闭。",
                        "SocialInsuranceCloseValidator_0", "sit-hcsi-opplugin");
                this.addErrorMessage(dataEntity, msg);
                closedTaskIds.add(dataEntity.getDataEntity().getLong("id"));
            } else {
                taskIds.add(dataEntity.getDataEntity().getLong("id"));
            }
        }
        // If every task was already closed, each has its error and no query is needed.
        if (taskIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter detailFilter = new QFilter("sinsurtask.id", "in", taskIds);
        // One query fetches the detail rows for all open tasks at once, instead of one query per
        // task.
        DynamicObject[] detailDysArr = detailHelper.query("sinsurtask.id,calstatus", detailFilter.toArray());
        Set<Long> errorTaskIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> hasDetailTaskIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject detailDy : detailDysArr) {
            long taskId = detailDy.getLong("sinsurtask.id");
            String calStatus = detailDy.getString("calstatus");
            // A single row not in status "2" is enough: a task with rows in "2" and "0" still
            // lands in errorTaskIds.
            if (!"2".equals(calStatus)) {
                errorTaskIds.add(taskId);
            }
            // Every task that has at least one row is recorded, whatever its status, for the
            // empty-detail check below.
            hasDetailTaskIds.add(taskId);
        }
        // This pass covers all entities, including closed ones; closed tasks were not queried, so
        // they never match errorTaskIds.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long taskId = dataEntity.getDataEntity().getLong("id");
            if (errorTaskIds.contains(taskId)) {
                String msg = ResManager.loadKDString("所有核算记录都已审核的社保任务才能进行关闭操作。",
                        "SocialInsuranceCloseValidator_1", "sit-hcsi-opplugin");
                this.addErrorMessage(dataEntity, msg);
            }
            // Example: open task 10 with no rows gets this error; closed task 11 with no rows is
            // skipped because it already got the closed message.
            if (!hasDetailTaskIds.contains(taskId) && !closedTaskIds.contains(taskId)) {
                String msg = ResManager.loadKDString("社保明细数据为空不允许关闭。",
                        "SocialInsuranceCloseValidator_2", "sit-hcsi-opplugin");
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 撤销关闭
     */
    private void checkCancelClose() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A null or any non-"1" taskstatus fails this check and is reported.
            if (!"1".equals(dataEntity.getDataEntity().getString("taskstatus"))) {
                String msg = ResManager.loadKDString("计算状态必须为已关闭才能撤销关闭。",
                        "SocialInsuranceCloseValidator_3", "sit-hcsi-opplugin");
                this.addMessage(dataEntity, msg, ErrorLevel.Error);

            }
        }
    }

}
