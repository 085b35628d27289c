/*
 * Stand-in for the payroll base library's date-range utilities.
 */
package kd.sit.sitbp.common.util;

import java.util.Date;

public class SitDateUtil {

    private SitDateUtil() {
    }

    /** Whether start <= date <= end by day; a null end is open, a null date or start gives false. */
    public static boolean isCover(Date date, Date start, Date end) {
        return date != null && start != null && !SITDateTimeUtils.dayBefore(date, start)
            && (end == null || !SITDateTimeUtils.dayBefore(end, date));
    }
}
