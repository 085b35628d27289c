/*
 * Stand-in for the host platform's operation result: whether every entity passed, every validation
 * message, and the message a plug-in set.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private final List<String> validateMessages = new ArrayList<>();
    private String message;
    private boolean showMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getValidateMessages() {
        return validateMessages;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    public String toString() {
        return "success=" + success + (showMessage ? ", message=" + message : "") + ", validateMessages=" + validateMessages;
    }
}
