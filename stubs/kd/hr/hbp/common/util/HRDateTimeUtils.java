/*
 * Stand-in for the HR base library's date utilities: parses "yyyy-MM-dd" strictly.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        return format.parse(text);
    }
}
