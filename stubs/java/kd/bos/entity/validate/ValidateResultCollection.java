// Stand-in for the host platform: the validation results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();
    private String message = "";

    public List<ValidateResult> getValidateErrors() {
        return results;
    }

    public void addValidateError(String validator, ValidateResult result) {
        results.add(result);
    }

    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult r : results) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public int errorSize() {
        return results.size();
    }

    public int getErrorCount() {
        return getAllErrorInfo().size();
    }

    public boolean isSuccess() {
        return getErrorCount() == 0;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
