/*
 * Stand-in for the payroll base library's date utilities.
 */
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SITDateTimeUtils {

    private SITDateTimeUtils() {
    }

    /** The date in the pattern; "" for null. */
    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** Whether a's day is before b's day; false when either is null. */
    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && format(a, "yyyyMMdd").compareTo(format(b, "yyyyMMdd")) < 0;
    }
}
