/*
 * Stand-in for the payroll base library's string utilities.
 */
package kd.sit.sitbp.common.util;

import java.util.Objects;

public class SITStringUtils {

    private SITStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
