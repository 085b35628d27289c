/*
 * Stand-in for the payroll base library's call result: success, or failure with a message.
 */
package kd.sit.sitbp.common.util;

public class BaseResult<T> {

    private final boolean success;
    private final String message;

    private BaseResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static <T> BaseResult<T> success() {
        return new BaseResult<>(true, null);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
