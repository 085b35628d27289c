/*
 * A person pays social insurance through one file at a time: a normal-paying file is refused when
 * the person's certificate (hcsi_personcert) already names another file (another boid).
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员参保凭证校验器
 */
public class SinsurPersonCertValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The set removes repeated persons, so one query serves the whole batch.
        Set<Long> personIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("person.id")).collect(Collectors.toSet());
        DynamicObject[] certs = new HRBaseServiceHelper("hcsi_personcert").query("person.id,sinsurfile", new QFilter("person.id", "in", personIds).toArray());
        // Certificates with no file are dropped; the merge function keeps the first when a person
        // has several, which stops toMap from throwing IllegalStateException on a repeated key.
        Map<Long, DynamicObject> certFileMap = Arrays.stream(certs)
            .filter(cert -> cert.get("sinsurfile") != null)
            .collect(Collectors.toMap(cert -> cert.getLong("person.id"), cert -> (DynamicObject) cert.get("sinsurfile"), (o1, o2) -> o1));
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObject certFile = certFileMap.get(dataEntity.getLong("person.id"));
            // Only normal files are checked, and a person with no linked file passes; an equal
            // boid means the certificate already names a version of this same file, so for example
            // a status change on the paying file is not refused.
            if ("normal".equals(dataEntity.getString("sinsurstatus")) && certFile != null && certFile.getLong("boid") != dataEntity.getLong("boid")) {
                // The message names the file the certificate already points to, the one the person
                // pays through.
                this.addFatalErrorMessage(entity, ResManager.loadKDString("人员{0}已通过社保档案{1}正常缴纳，不能再有另一份正常缴纳的社保档案。", "SinsurPersonCertValidator_0", "sit-hcsi-opplugin",
                    dataEntity.getString("person.name"), certFile.getString("number")));
            }
        }
    }
}
