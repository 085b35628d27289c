/*
 * Keeps each person's social-insurance certificate (hcsi_personcert): the one file through which
 * the person pays now, that is the current-version, audited, normal-paying file with the latest
 * effective date, or none.
 */
package kd.sit.hcsi.business.file;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 人员参保凭证计算
 */
public class SinSurPersonCertCommonHelper {

    private SinSurPersonCertCommonHelper() {
    }

    /**
     * 按人员重算参保凭证：凭证指向人员当前版本、已审核、正常缴纳且生效日期最晚的档案，没有则置空
     * @param personIds 人员id，可重复
     */
    public static void calPersonCertByPersonId(List<Long> personIds) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hcsi_personcert");
        // The LinkedHashSet drops repeated ids but keeps the order in which they first appear, so
        // each person's certificate is written only once per call.
        for (Long personId : new LinkedHashSet<>(personIds)) {
            // Every file of the person is read, including versions that are not current; the
            // choice is then made in memory.
            DynamicObject[] files = fileHelper.query("id,person,bsed,status,sinsurstatus,iscurrentversion",
                new QFilter("person.id", "=", personId).toArray());
            if (files.length == 0) {
                // A person with no files is skipped, so any certificate they already have is left
                // as it is and is not cleared.
                continue;
            }
            // Example: two current, audited (C), normal files with bsed 2024-01-01 and 2024-06-01
            // give the 2024-06-01 one; a seal or unaudited file is never chosen.
            DynamicObject payingFile = Arrays.stream(files)
                .filter(file -> YesOrNoEnum.YES.getCode().equals(file.getString("iscurrentversion")))
                .filter(file -> "C".equals(file.getString("status")) && "normal".equals(file.getString("sinsurstatus")))
                .max(Comparator.comparing(file -> file.getDate("bsed")))
                .orElse(null);
            DynamicObject[] certs = certHelper.query("id,person,sinsurfile", new QFilter("person.id", "=", personId).toArray());
            // The first existing certificate of the person is reused; only a person without one
            // gets a new record.
            DynamicObject cert = certs.length > 0 ? certs[0] : certHelper.generateEmptyDynamicObject();
            cert.set("person", files[0].get("person"));
            // payingFile is null when nothing qualifies, which clears the link, as after a change
            // to seal.
            cert.set("sinsurfile", payingFile);
            certHelper.update(new DynamicObject[]{cert});
        }
    }
}
