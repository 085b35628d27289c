/*
 * Saves social-insurance files. It loads the fields that the validators and helpers read, then
 * registers the save, date, import-save, base, abandon, employee and multi-post checks. It sets
 * default values on the files before the transaction. After the transaction work, it recalculates
 * certificates for the persons of the saved files. Defaults must be set in the before-transaction
 * hook, so that the save writes them with the files.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileBsedValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileDepEmpValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileEmployeeValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSaveValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurSalaryFileImportSaveValidator;

/**
 * 社保档案->保存
 */
public class SinsurFileSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(SinsurFileSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {

        // Keys added here are loaded with each file. Dotted keys such as employee.empnumber and
        // welfarepayer.name pull fields from the referenced records for the checks.
        List<String> fieldKeys = args.getFieldKeys();

        // 下挂多实体数据加载
        fieldKeys.add("number");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("employee");
        fieldKeys.add("employee.startdate");
        fieldKeys.add("employee.enddate");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("employee.person.name");
        fieldKeys.add("welfarepayer");
        fieldKeys.add("welfarepayer.name");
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

        // Unlike the save after audit, this adds the import-save check and omits the
        // person-certificate check.
        args.addValidator(new SinsurFileSaveValidator());
        args.addValidator(new SinsurFileBsedValidator());
        args.addValidator(new SinsurSalaryFileImportSaveValidator());
        args.addValidator(new SinsurFileSinSurBaseValidator());
        args.addValidator(new SinsurFileAbandonValidator());
        args.addValidator(new SinsurFileEmployeeValidator());
        //--选择社保档案时，雇佣多人员的情况校验
        args.addValidator(new SinsurFileDepEmpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

        DynamicObject[] selectedRows = args.getDataEntities();

        // An empty batch leaves nothing to fill.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        // Default values are filled in place on the rows that will be saved.
        SinsurFileServiceHelper.setSinSurFileDefaultValue(selectedRows);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        // The base hook runs before the person certificates are recalculated.
        super.endOperationTransaction(event);

        DynamicObject[] selectedRows = event.getDataEntities();

        // With no rows, no recalculation is made.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        // Collects one person id per saved file, duplicates included.
        List<Long> pIds = Arrays.stream(selectedRows)
            .map(dy -> dy.getLong("person.id"))
            .collect(Collectors.toList());

        // Recalculates certificates for those persons inside the save transaction.
        SinSurPersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }

}
