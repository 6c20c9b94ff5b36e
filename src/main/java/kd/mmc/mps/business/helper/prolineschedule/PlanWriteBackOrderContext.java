/*
 * What a write-back of schedule plans to their unscheduled orders works on: the plans, and the
 * orders behind them by order id, under a compute parameter and an engine context.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PlanWriteBackOrderContext {
    private final long paramId;
    private final long ctxId;
    private DynamicObject[] planInfo = new DynamicObject[0];
    private final Map<Long, DynamicObject> orderMap = new HashMap<>(16);

    public PlanWriteBackOrderContext(long paramId, long ctxId) {
        this.paramId = paramId;
        this.ctxId = ctxId;
    }

    public void setPlanInfo(DynamicObject[] plans) {
        this.planInfo = plans;
    }

    public DynamicObject[] getPlanInfo() {
        return planInfo;
    }

    /**
     * 加载计划的源头待排产订单。
     */
    public void setOrderInfo() {
        Set<Object> orderIds = new HashSet<>(16);
        for (DynamicObject plan : planInfo) {
            orderIds.add(plan.getLong("sourceorderid"));
        }
        orderMap.clear();
        for (DynamicObject order : BusinessDataServiceHelper.load(orderIds.toArray(), MetadataServiceHelper.getDataEntityType("mps_unscheduledorders"))) {
            orderMap.put(order.getLong("id"), order);
        }
    }

    public Map<Long, DynamicObject> getOrderMap() {
        return orderMap;
    }
}
