/*
 * Stand-in for the HR base library's string utilities.
 */
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
