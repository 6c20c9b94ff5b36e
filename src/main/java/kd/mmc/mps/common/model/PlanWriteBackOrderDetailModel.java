/*
 * One order touched by a write-back: its bill number and the sum of its pushed quantities before
 * and after the write.
 */
package kd.mmc.mps.common.model;

import java.math.BigDecimal;

public class PlanWriteBackOrderDetailModel {

    private final String orderBillNo;
    private final BigDecimal beforePushNum;
    private final BigDecimal afterPushNum;

    public PlanWriteBackOrderDetailModel(String orderBillNo, BigDecimal beforePushNum, BigDecimal afterPushNum) {
        this.orderBillNo = orderBillNo;
        this.beforePushNum = beforePushNum;
        this.afterPushNum = afterPushNum;
    }
}
