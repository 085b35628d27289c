/*
 * Runs the audit operation on social-insurance files. It asks the platform to load the fields that
 * the validators and helpers read and registers the person-certificate, abandon and base checks.
 * Inside the transaction it audits each group of related multi-entity records and recalculates
 * person certificates. Afterwards it sets a success message. Any field read later must appear in
 * the load list, or the files arrive without it.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurPersonCertValidator;

/**
 * 社保档案->审核
 */
public class SinsurFileAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {

        // Keys added here are loaded with each file. Dotted keys such as employee.startdate pull
        // fields from the referenced record.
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

        // The checks are registered in this order and run before the transaction hooks.
        args.addValidator(new SinsurPersonCertValidator());
        args.addValidator(new SinsurFileAbandonValidator());
        args.addValidator(new SinsurFileSinSurBaseValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {

        DynamicObject[] selectedRows = args.getDataEntities();

        // With no rows there is nothing to audit or recalculate.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        // The helper groups the ids of related records by entity name from the operation
        // arguments. Each group is then audited with one call.
        Map<String, List<Long>> multiEntityPkIds = SinsurFileServiceHelper.getFileMultiEntityPkIds(args);

        // An empty map means there are no related records, and only the certificate step runs.
        if(!multiEntityPkIds.isEmpty()){
            for (Map.Entry<String, List<Long>> entry : multiEntityPkIds.entrySet()) {
                SinsurFileServiceHelper.auditFileRelatedData(entry.getKey(), entry.getValue());
            }
        }

        // Yields one person id per file, so two files of the same person give that id twice.
        List<Long> pIds = Arrays.stream(selectedRows)
            .map(dy -> dy.getLong("person.id"))
            .collect(Collectors.toList());

        // This runs inside the transaction, after the related data has been audited.
        SinSurPersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {

        // The message is set on every call, whatever rows were processed.
        String preMsg = ResManager.loadKDString("审核成功。", "SinsurFileAuditOp_1", "swc-hsas-formplugin");

        getOperationResult().setMessage(preMsg);
        getOperationResult().setShowMessage(true);
    }

}
