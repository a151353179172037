/* Stand-in for the platform: what an operation returns: success ids, bill numbers and messages. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /**
     * In this stub the list holds only allErrorInfo; the platform's version also adds the errors
     * of the operation's validate result.
     */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(allErrorInfo);
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("success=" + success + " successPkIds=" + successPkIds);
        if (message != null) {
            s.append("\nmessage: ").append(message);
        }
        for (OperateErrorInfo info : allErrorInfo) {
            s.append('\n').append(info);
        }
        return s.toString();
    }
}
