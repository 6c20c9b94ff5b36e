/*
 * Where a schedule plan (mps_schedulplan_s.datasource) comes from; plans of these sources stand
 * for pending production orders and write back to them.
 */
package kd.mmc.mps.common.enums;

public enum SchedulePlanDataSourceEnum {
    /** 排产运算生成 */
    CAL("A"),
    /** 手工调整（有订单） */
    ADJUST_HAVE_ORDER("C");

    private final String value;

    SchedulePlanDataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
