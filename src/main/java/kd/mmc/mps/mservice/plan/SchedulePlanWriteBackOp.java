/*
 * Operation plug-in of the schedule plan (mps_schedulplan_s) operations save, lockplan, unlockplan
 * and delete: it marks the plans and moves their quantities on the order entries they come from.
 */
package kd.mmc.mps.mservice.plan;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;

/**
 * The quantity moves on the source orders run inside the operation's transaction, together with
 * the plan changes.
 */
public class SchedulePlanWriteBackOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> plans = Arrays.asList(e.getDataEntities());
        // Only lockplan sets lock; unlockplan takes the same branch with lock false, so it sets
        // biztype A and clears locker and locktime.
        boolean lock = "lockplan".equals(e.getOperationKey());
        if (lock || "unlockplan".equals(e.getOperationKey())) {
            for (DynamicObject plan : plans) {
                plan.set("lock", lock);
                plan.set("biztype", lock ? "B" : "A");
                plan.set("locker", lock ? UserServiceHelper.getCurrentUserId() : null);
                plan.set("locktime", lock ? new Date() : null);
            }
            // 锁定：已排未锁数量转为锁定数量；解锁反之
            PlanWriteBackOrderHelper.writeBack(plans, getOption(), lock ? "locknum" : "scheduledunlockqty", lock ? "scheduledunlockqty" : "locknum");
        } else if ("delete".equals(e.getOperationKey())) {
            // 删除：计划数量回到未排产数量
            PlanWriteBackOrderHelper.writeBack(plans, getOption(), "unscheduledqty", "scheduledunlockqty");
        } else if ("save".equals(e.getOperationKey())) {
            // 保存：新计划的数量、已存计划改动的差额从未排产数量转为已排未锁数量
            Map<Long, BigDecimal> savedQty = new HashMap<>(16);
            // This reads the quantities still stored before this save, so a new plan, whose id is
            // not stored yet, gets zero from getOrDefault and moves its whole quantity.
            QFilter filter = new QFilter("id", "in", plans.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
            for (DynamicObject saved : QueryServiceHelper.query("mps_schedulplan_s", "id,scheduleqty", new QFilter[]{filter})) {
                savedQty.put(saved.getLong("id"), PlanWriteBackOrderHelper.getDynamicBigDecimalValue(saved, "scheduleqty"));
            }
            // Only the change is moved: a plan stored with 100 and saved with 120 moves 20, and
            // one saved with 80 moves -20.
            PlanWriteBackOrderHelper.writeBack(plans, getOption(), "scheduledunlockqty", "unscheduledqty", plan ->
                    PlanWriteBackOrderHelper.getDynamicBigDecimalValue(plan, "scheduleqty").subtract(savedQty.getOrDefault(plan.getLong("id"), BigDecimal.ZERO)));
        }
    }
}
