// Stand-in for the host platform: an operation invoked on an open form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operationType, OperateOption option, IFormView view) {
        super(operateKey, operationType, option, view);
    }
}
