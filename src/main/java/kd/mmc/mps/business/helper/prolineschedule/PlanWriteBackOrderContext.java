/*
 * What a write-back of schedule plans to their pending production orders (mps_unscheduledorders)
 * works on: the plans, the orders behind them, the write-back models and the orders changed.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.mps.common.model.PlanWriteBackOrderModel;

public class PlanWriteBackOrderContext {

    /**
     * Compute parameter whose produce org limits the orders that setOrderInfo finds by merge key.
     */
    private final long paramId;
    /**
     * Run context id; with 0, merge-key orders are not limited to one run.
     */
    private final long ctxId;
    /**
     * Starts empty, so setOrderInfo on a fresh context collects nothing and returns.
     */
    private DynamicObject[] planInfo = new DynamicObject[0];
    /**
     * Orders by id in load order, filled by setOrderInfo and read by the write-back helpers.
     */
    private final Map<Long, DynamicObject> orderMap = new LinkedHashMap<>(16);
    private final List<PlanWriteBackOrderModel> writeBackModelList = new ArrayList<>(10);
    /**
     * May hold one order more than once; saveChangeOrder saves each only once.
     */
    private final List<DynamicObject> saveOrderList = new ArrayList<>(10);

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
     * 加载计划对应的待排产订单：手工调整计划的来源订单，以及运算计划同一合并维度的订单
     * （限本次取数上下文、本运算参数的生产组织）。需先设置计划。
     */
    public void setOrderInfo() {
        // Cleared first so that a second call keeps no orders of earlier plans, even when it
        // returns early.
        orderMap.clear();
        Set<Long> orderIds = new HashSet<>(16);
        Set<String> mergeKeys = new HashSet<>(16);
        for (DynamicObject plan : planInfo) {
            // Plans from the scheduling run reach their orders by merge key; every other plan
            // reaches them by its source order id.
            if (StringUtils.equals(plan.getString("datasource"), SchedulePlanDataSourceEnum.CAL.getValue())) {
                mergeKeys.add(plan.getString("mergekey"));
            } else {
                orderIds.add(plan.getLong("sourceorderid"));
            }
        }
        // With no plans, nothing is queried and the map stays empty.
        if (orderIds.isEmpty() && mergeKeys.isEmpty()) {
            return;
        }
        // The ctxid and org conditions apply only to the merge-key branch, so orders named by id
        // are loaded whatever their run or org.
        QFilter keyFilter = new QFilter("mergekey", "in", mergeKeys);
        if (ctxId != 0L) {
            keyFilter.and("ctxid", "=", ctxId);
        }
        DynamicObject param = SchedulePlanHelper.queryComputeParam(paramId, "produceorg");
        if (param != null) {
            keyFilter.and("productorg", "=", param.getLong("produceorg"));
        }
        // An order matched by both id and merge key is put in the map once, under its id.
        QFilter filter = new QFilter("id", "in", orderIds).or(keyFilter);
        for (DynamicObject order : BusinessDataServiceHelper.load("mps_unscheduledorders", "", new QFilter[]{filter})) {
            orderMap.put(order.getLong("id"), order);
        }
    }

    public Map<Long, DynamicObject> getOrderMap() {
        return orderMap;
    }

    public List<PlanWriteBackOrderModel> getWriteBackModelList() {
        return writeBackModelList;
    }

    public List<DynamicObject> getSaveOrderList() {
        return saveOrderList;
    }

    /**
     * 保存回写过的订单，每张订单只保存一次。
     */
    public void saveChangeOrder() {
        // The LinkedHashSet keeps the first position of each order and drops later repeats before
        // the single save.
        Set<DynamicObject> orders = new LinkedHashSet<>(saveOrderList);
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
    }
}
