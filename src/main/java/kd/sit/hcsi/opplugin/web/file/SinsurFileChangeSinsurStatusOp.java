/*
 * Changes the insurance status of social-insurance files. SinsurFileSetStatusValidator copies the
 * requested status, bsed and comment onto each file, and the other validators check the result. In
 * the transaction, files with status C become new time-version records closed at the maximum end
 * date, and files with status A are updated in place. Person certificates are recalculated at the
 * end. The load list covers nearly every field, because the version copy transfers the whole file.
 */
package kd.sit.hcsi.opplugin.web.file;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileBsedValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileChangeStatusValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSetStatusValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurPersonCertValidator;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;

/**
 * 社保档案 -- 变更参保状态
 *
 */
public class SinsurFileChangeSinsurStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {

        // The explicit keys are joined below by almost every field of the entity.
        List<String> fieldKeys = args.getFieldKeys();

        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("bsed");
        fieldKeys.add("comment");
        fieldKeys.add("status");
        fieldKeys.add("person");
        fieldKeys.add("welfarepayer.org.id");
        fieldKeys.add("welfarepayer.country.id");
        fieldKeys.add("employee");
        fieldKeys.add("person");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("number");
        fieldKeys.add("boid");
        fieldKeys.add("personindexid");
        fieldKeys.add("boid");

        // 加载除多语言文本及以_id结尾外的所有字段
        List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(billEntityType.getFields().size());
        // Every field is loaded except multilanguagetext and names ending in _id. This gives
        // transferDynamicObject the data it copies into each new version.
        billEntityType.getAllFields().forEach((propertyName, entityProperty) -> {
            if (!HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.endsWith("_id")) {
                fieldsNameList.add(propertyName);
            }
        });

        fieldKeys.addAll(fieldsNameList);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        // Added first because it writes the requested status values onto the files rather than
        // checking them.
        args.addValidator(new SinsurFileSetStatusValidator());
        args.addValidator(new SinsurFileChangeStatusValidator());
        args.addValidator(new SinsurFileBsedValidator());
        args.addValidator(new SinsurPersonCertValidator());
        args.addValidator(new SinsurFileSinSurBaseValidator());
        args.addValidator(new SinsurFileAbandonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();

        // An empty batch skips both the update and the versioning.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // Every new version gets this same end date, so the new record stays open to the end of
        // the history.
        Date maxBsled = BaseDataHisHelper.getMaxBsled();

        // The entity type of the first row serves every row, so the batch must hold files of a
        // single type.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dataEntities[0].getDataEntityType().getName());

        List<DynamicObject> newHisDys = new ArrayList<>(10);
        List<DynamicObject> newNonHisDys = new ArrayList<>(10);

        for (DynamicObject dynamicObject : dataEntities) {
            String status = dynamicObject.getString("status");
            // For status C, the file is copied into an empty object of the same type, stamped with
            // the current time and closed at the maximum end date. It is stored as a new time
            // version rather than overwriting the file.
            if ("C".equals(status)) {
                DynamicObject hisDyn = serviceHelper.generateEmptyDynamicObject();
                SITBaseDataHelper.transferDynamicObject(dynamicObject, hisDyn, null, null);
                hisDyn.set("createtime", new Date());
                hisDyn.set("bsled", maxBsled);
                newHisDys.add(hisDyn);
            } else if ("A".equals(status)) {
                // Status A files are saved directly. Files in any other status are neither updated
                // nor versioned.
                newNonHisDys.add(dynamicObject);
            }
        }

        // In-place updates go to hcsi_sinsurfile first, then the new versions are stored through
        // the history helper. Either list may be empty.
        HRBaseServiceHelper.create("hcsi_sinsurfile").update(newNonHisDys.toArray(new DynamicObject[0]));
        BaseDataHisHelper.saveTimeVersion(newHisDys.toArray(new DynamicObject[0]), true);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);

        DynamicObject[] selectedRows = event.getDataEntities();

        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        // Gives one person id per changed file. The certificate recalculation runs after both
        // saves in the same transaction.
        List<Long> pIds = Arrays.stream(selectedRows)
            .map(dy -> dy.getLong("person.id"))
            .collect(Collectors.toList());

        SinSurPersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }

}
