/*
 * Helpers of manual scheduling and of the plans it writes.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mps.common.enums.SchedulePlanDataSourceEnum;

public class ManualScheduleHelper {

    /**
     * 只保留起源于订单的排产计划（数据来源为排产运算或有订单的手工调整），它们的数量需回写订单。
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] plans) {
        return Arrays.stream(plans)
                .filter(plan -> StringUtils.equals(plan.getString("datasource"), SchedulePlanDataSourceEnum.CAL.getValue())
                        || StringUtils.equals(plan.getString("datasource"), SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue()))
                .toArray(DynamicObject[]::new);
    }
}
