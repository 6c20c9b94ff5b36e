// Stand-in for the host platform: an operation that has no host behaviour of its own.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, "donothing", option, view);
    }
}
