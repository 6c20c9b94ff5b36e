// Stand-in for the host platform: an error of an operation on one object.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private Object pkValue;
    private String title = "";

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
