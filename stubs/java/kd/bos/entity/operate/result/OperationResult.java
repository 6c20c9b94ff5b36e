// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final Map<String, String> customData = new HashMap<>();
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success && validateResult.isSuccess();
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

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return validateResult.getAllErrorInfo();
    }

    /** Records an error for one object and marks the result failed. */
    public void addError(Object pk, String text) {
        ValidateResult r = new ValidateResult();
        r.addErrorInfo(new OperateErrorInfo(text, pk));
        validateResult.addValidateError("host", r);
        success = false;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
