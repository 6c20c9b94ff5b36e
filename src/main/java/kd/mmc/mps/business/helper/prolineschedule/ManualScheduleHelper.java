/*
 * Helpers of manual scheduling: which schedule plans write back to orders, and the merge key that
 * groups plans with the orders of the same material and unit.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ManualScheduleHelper {
    /** 导入的排产计划 */
    private static final String IMPORTED = "B";

    /**
     * 起源于订单的排产计划：不是导入的，且有源头订单分录。
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] plans) {
        List<DynamicObject> list = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            if (!IMPORTED.equals(plan.getString("datasource")) && plan.getLong("sourceorderentryid") != 0L) {
                list.add(plan);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 重算并保存符合条件的数据的合并键：物料_计量单位。
     */
    public static void updateMergeKeyByFilter(QFilter filter, String entity) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id,materiel,unit,mergekey", new QFilter[]{filter});
        for (DynamicObject obj : objs) {
            obj.set("mergekey", obj.getLong("materiel_id") + "_" + obj.getLong("unit_id"));
        }
        SaveServiceHelper.save(objs);
    }
}
