/*
 * Prepares submission of social-insurance files. It loads the date, employee, status, person and
 * number fields and registers only the base and abandon checks, with no transaction hooks.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;

/**
 * 社保档案->提交
 */
public class SinsurFileSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {

        // These keys make the listed fields available to the two checks below.
        List<String> fieldKeys = args.getFieldKeys();

        // 下挂多实体数据加载
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("employee");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("personindexid");
        fieldKeys.add("person");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Only these two checks run on submit.
        args.addValidator(new SinsurFileSinSurBaseValidator());
        args.addValidator(new SinsurFileAbandonValidator());
    }

}
