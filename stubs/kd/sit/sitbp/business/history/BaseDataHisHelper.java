/*
 * Stand-in for the payroll base library's time-version helper: a new version closes the current
 * version of the same boid the day before it starts and becomes the current one.
 */
package kd.sit.sitbp.business.history;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

public class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /** 2999-12-31, the end date of an open version. */
    public static Date getMaxBsled() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }

    /** Stores each new version; the callers pass true for isNewVersion, which this stand-in does not vary on. */
    public static void saveTimeVersion(DynamicObject[] versions, boolean isNewVersion) {
        for (DynamicObject version : versions) {
            QFilter[] currentFilters = {new QFilter("boid", "=", version.getLong("boid")),
                new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode())};
            for (DynamicObject current : MemoryStore.query(version.getDataEntityType().getName(), currentFilters)) {
                Calendar dayBefore = Calendar.getInstance();
                dayBefore.setTime(version.getDate("bsed"));
                dayBefore.add(Calendar.DAY_OF_MONTH, -1);
                current.set("bsled", dayBefore.getTime());
                current.set("iscurrentversion", YesOrNoEnum.NO.getCode());
                MemoryStore.save(current);
            }
            version.set("id", 0L);
            version.set("iscurrentversion", YesOrNoEnum.YES.getCode());
            MemoryStore.save(version);
        }
    }
}
