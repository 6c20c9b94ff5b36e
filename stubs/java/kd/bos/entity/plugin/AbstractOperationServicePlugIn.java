// Stand-in for the host platform: the base of operation plug-ins, which an entity's metadata binds to
// an operation ("operations": {"key": {"type": ..., "plugins": [...]}}); the host calls them on the
// objects before its own work for the operation type.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class AbstractOperationServicePlugIn {
    private OperateOption option;
    private OperationResult operationResult;

    public void init(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
