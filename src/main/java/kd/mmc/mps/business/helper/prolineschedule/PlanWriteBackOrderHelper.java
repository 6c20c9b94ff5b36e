/*
 * Keeps schedule plans within their orders: the quantities plans write back to the unscheduled
 * orders of a run.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.enums.ManualDetailStatusEnum;
import kd.mmc.mps.common.model.ManualScheduleDetailModel;

public class PlanWriteBackOrderHelper {

    /**
     * Checks a new quantity of a plan against its orders: the orders of its merge key in the latest
     * run, against the quantities the temporary document of the parameter schedules for them with
     * this plan at the new quantity. Blank when it fits, else the message.
     */
    public static String judgeOverOrderQty(ManualScheduleDetailModel detailModel, BigDecimal newQty, long paramId) {
        DynamicObjectCollection orders = QueryServiceHelper.query("mps_unscheduledorders", "ctxid,orderqty",
                new QFilter[]{new QFilter("mergekey", "=", detailModel.getMergeKey())}, "ctxid desc");
        BigDecimal orderQty = BigDecimal.ZERO;
        for (DynamicObject order : orders) {
            if (order.getLong("ctxid") == orders.get(0).getLong("ctxid")) {
                orderQty = orderQty.add(order.getBigDecimal("orderqty"));
            }
        }
        QFilter filter = new QFilter("paramid", "=", paramId)
                .and(new QFilter("entryentity.rowstatus", "!=", ManualDetailStatusEnum.DELETE.getValue()))
                .and(new QFilter("entryentity.mergekey", "=", detailModel.getMergeKey()));
        BigDecimal scheduled = newQty.subtract(detailModel.getScheduleQty() == null ? BigDecimal.ZERO : detailModel.getScheduleQty());
        for (DynamicObject plan : QueryServiceHelper.query("mps_scheduleplan_manual", "entryentity.scheduleqty qty", new QFilter[]{filter})) {
            scheduled = scheduled.add(plan.getBigDecimal("qty"));
        }
        if (scheduled.compareTo(orderQty) <= 0) {
            return "";
        }
        return ResManager.loadKDString("排产数量超出订单数量：订单数量%1$s，排产数量%2$s。", "PlanWriteBackOrderHelper_0", "mmc-mps-business",
                new Object[]{orderQty.stripTrailingZeros().toPlainString(), scheduled.stripTrailingZeros().toPlainString()});
    }
}
