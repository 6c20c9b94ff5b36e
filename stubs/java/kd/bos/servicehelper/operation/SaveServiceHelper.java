// Stand-in for the host platform: writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = Store.get().save(objs[i]);
        }
        return ids;
    }

    public static Object[] save(DynamicObject obj) {
        return save(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objs, option);
    }
}
