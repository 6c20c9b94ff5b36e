/*
 * Write-back of schedule plans to the unscheduled orders they come from: the lock, unlock and delete
 * operations of mps_schedulplan_s move the plan quantity between the order entry's scheduled,
 * locked and unscheduled quantities and update the order's schedule status.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.orm.query.QFilter;

public class PlanWriteBackOrderHelper {
    private static final String PLAN = "mps_schedulplan_s";
    private static final String WRITE_BACK = "writeback";
    private static final String UPDATE_STATUS = "updatestatus";

    static {
        Operations.register(PLAN, "lockplan", (entity, plans, option, result) -> {
            for (DynamicObject plan : plans) {
                plan.set("lock", Boolean.TRUE);
                plan.set("biztype", "B");
                plan.set("locker", UserServiceHelper.getCurrentUserId());
                plan.set("locktime", new Date());
            }
            writeBack(plans, option, "locknum", "scheduledunlockqty");
            for (Object pk : SaveServiceHelper.save(plans.toArray(new DynamicObject[0]))) {
                result.getSuccessPkIds().add(pk);
            }
        });
        Operations.register(PLAN, "unlockplan", (entity, plans, option, result) -> {
            for (DynamicObject plan : plans) {
                plan.set("lock", Boolean.FALSE);
                plan.set("biztype", "A");
                plan.set("locker", null);
                plan.set("locktime", null);
            }
            writeBack(plans, option, "scheduledunlockqty", "locknum");
            for (Object pk : SaveServiceHelper.save(plans.toArray(new DynamicObject[0]))) {
                result.getSuccessPkIds().add(pk);
            }
        });
        Operations.register(PLAN, "delete", (entity, plans, option, result) -> {
            List<Object> pks = new ArrayList<>(plans.size());
            for (DynamicObject plan : plans) {
                pks.add(plan.getPkValue());
            }
            writeBack(plans, option, "unscheduledqty", "scheduledunlockqty");
            DeleteServiceHelper.delete(PLAN, new QFilter[]{new QFilter("id", "in", pks)});
            result.getSuccessPkIds().addAll(pks);
        });
    }

    /**
     * 数值字段的值，为空时为0。
     */
    public static BigDecimal getDynamicBigDecimalValue(DynamicObject obj, String field) {
        BigDecimal value = obj.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    static OperateOption createWriteBackOption(String writeBack, String paramId, String ctxId, String updateStatus) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(WRITE_BACK, writeBack);
        option.setVariableValue("paramid", paramId);
        option.setVariableValue("ctxid", ctxId);
        option.setVariableValue(UPDATE_STATUS, updateStatus);
        return option;
    }

    /**
     * 回写订单：把起源于订单的计划数量从订单分录的from数量移到to数量。
     */
    static void writeBack(List<DynamicObject> plans, OperateOption option, String to, String from) {
        if (!"true".equals(option.getVariableValue(WRITE_BACK, ""))) {
            return;
        }
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(option.getVariableValue("paramid", "0")),
                Long.parseLong(option.getVariableValue("ctxid", "0")));
        context.setPlanInfo(ManualScheduleHelper.filterSchedulePlanByDataSource(plans.toArray(new DynamicObject[0])));
        context.setOrderInfo();
        Map<Long, DynamicObject> orders = context.getOrderMap();
        for (DynamicObject plan : context.getPlanInfo()) {
            DynamicObject order = orders.get(plan.getLong("sourceorderid"));
            for (DynamicObject row : order == null ? new ArrayList<DynamicObject>() : order.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("id") == plan.getLong("sourceorderentryid")) {
                    BigDecimal qty = getDynamicBigDecimalValue(plan, "scheduleqty");
                    row.set(to, getDynamicBigDecimalValue(row, to).add(qty));
                    row.set(from, getDynamicBigDecimalValue(row, from).subtract(qty).max(BigDecimal.ZERO));
                }
            }
        }
        if ("true".equals(option.getVariableValue(UPDATE_STATUS, ""))) {
            orders.values().forEach(PlanWriteBackOrderHelper::updateScheduleStatus);
        }
        SaveServiceHelper.save(orders.values().toArray(new DynamicObject[0]));
    }

    /**
     * 订单排产状态：A 未排产，B 部分排产，C 全部排产。
     */
    public static void updateScheduleStatus(DynamicObject order) {
        BigDecimal unscheduled = BigDecimal.ZERO;
        BigDecimal scheduled = BigDecimal.ZERO;
        for (DynamicObject row : order.getDynamicObjectCollection("entryentity")) {
            unscheduled = unscheduled.add(getDynamicBigDecimalValue(row, "unscheduledqty"));
            scheduled = scheduled.add(getDynamicBigDecimalValue(row, "scheduledunlockqty")).add(getDynamicBigDecimalValue(row, "locknum"))
                    .add(getDynamicBigDecimalValue(row, "pushnum"));
        }
        order.set("schedustatus", unscheduled.signum() == 0 && scheduled.signum() > 0 ? "C" : (scheduled.signum() > 0 ? "B" : "A"));
    }
}
