/* Stand-in for the period-close check host: whether a check passed, and its messages. */
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {
    private Boolean isSuccess = Boolean.TRUE;
    private List<String> messages = new ArrayList<>();

    public void setIsSuccess(Boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "== CheckResult\nsuccess=" + isSuccess + (messages.isEmpty() ? "" : "\n" + String.join("\n", messages));
    }
}
