/*
 * Saves social-insurance files that have already been audited. It loads the fields its validators
 * and helpers read, then runs the save, date, certificate, base, abandon, employee and multi-post
 * checks. It fills default values before the transaction and recalculates person certificates at
 * the transaction's end, then reports a save-success message. Unlike the plain save, it adds the
 * person-certificate check and leaves out the import-save check.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileBsedValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileDepEmpValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileEmployeeValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSaveValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurPersonCertValidator;

/**
 * 社保档案审核后->保存
 */
public class SinsurFileSaveAfterAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Keys added here are loaded with each file. The employee.* keys pull start date, end
        // date, person name and number from the referenced employment record.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("employee");
        fieldKeys.add("employee.startdate");
        fieldKeys.add("employee.enddate");
        fieldKeys.add("employee.person.name");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("person");
        fieldKeys.add("manageregion.id");
        fieldKeys.add("org.id");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("number");
        fieldKeys.add("person");
        fieldKeys.add("personindexid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The save check comes first, followed by the date, certificate, base, abandon and
        // employee checks.
        args.addValidator(new SinsurFileSaveValidator());
        args.addValidator(new SinsurFileBsedValidator());
        args.addValidator(new SinsurPersonCertValidator());
        args.addValidator(new SinsurFileSinSurBaseValidator());
        args.addValidator(new SinsurFileAbandonValidator());
        args.addValidator(new SinsurFileEmployeeValidator());
        //--选择社保档案时，雇佣多人员的情况校验
        args.addValidator(new SinsurFileDepEmpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

        DynamicObject[] selectedRows = args.getDataEntities();

        // With no rows there are no defaults to set.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        // Defaults are filled on the same objects the operation saves, before the transaction, so
        // they are written with the files.
        SinsurFileServiceHelper.setSinSurFileDefaultValue(selectedRows);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        // The base hook runs before the certificate recalculation.
        super.endOperationTransaction(event);

        DynamicObject[] selectedRows = event.getDataEntities();

        // An empty batch skips the recalculation.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        // Gives one person id per saved file, so several files of one person repeat the id.
        List<Long> pIds = Arrays.stream(selectedRows)
            .map(dy -> dy.getLong("person.id"))
            .collect(Collectors.toList());

        // Recalculates certificates for those persons inside the same transaction as the save.
        SinSurPersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The message is set after the transaction whatever rows were processed, and is flagged to
        // be shown.
        String preMsg = ResManager.loadKDString("保存成功。", "SinsurFileSaveAfterAuditOp_1", "swc-hsas-formplugin");

        getOperationResult().setMessage(preMsg);
        getOperationResult().setShowMessage(true);
    }
}
