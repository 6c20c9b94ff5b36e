/*
 * One write-back unit: schedule plans of one schedule line and one order source, the quantity they
 * hand on to their pending production orders, the orders concerned and what was written to each.
 */
package kd.mmc.mps.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PlanWriteBackOrderModel {

    private final long scheduleLineId;
    private BigDecimal scheduleQty = BigDecimal.ZERO;
    private final List<String> planNoList = new ArrayList<>();
    private final List<Long> orderIdList = new ArrayList<>();
    private final List<PlanWriteBackOrderDetailModel> orderDetailList = new ArrayList<>();

    public PlanWriteBackOrderModel(long scheduleLineId) {
        this.scheduleLineId = scheduleLineId;
    }

    public long getScheduleLineId() {
        return scheduleLineId;
    }

    public BigDecimal getScheduleQty() {
        return scheduleQty;
    }

    public void setScheduleQty(BigDecimal scheduleQty) {
        this.scheduleQty = scheduleQty;
    }

    public List<String> getPlanNoList() {
        return planNoList;
    }

    public List<Long> getOrderIdList() {
        return orderIdList;
    }

    public List<PlanWriteBackOrderDetailModel> getOrderDetailList() {
        return orderDetailList;
    }
}
