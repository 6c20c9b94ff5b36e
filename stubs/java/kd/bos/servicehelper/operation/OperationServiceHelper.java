// Stand-in for the host platform: runs an entity operation through the host's operations.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Operations;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String op, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(op, entity, new ArrayList<>(Arrays.asList(objs)), option);
    }

    public static OperationResult executeOperate(String op, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get().load(entity, pk);
            if (o != null) {
                objs.add(o);
            }
        }
        return Operations.execute(op, entity, objs, option);
    }
}
