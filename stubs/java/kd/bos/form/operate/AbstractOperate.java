// Stand-in for the host platform: an operation of a form: its key, type and options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class AbstractOperate {
    private final String operateKey;
    private final String operationType;
    private final OperateOption option;
    private final IFormView view;

    public AbstractOperate(String operateKey, String operationType, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.operationType = operationType;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationType() {
        return operationType;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }
}
