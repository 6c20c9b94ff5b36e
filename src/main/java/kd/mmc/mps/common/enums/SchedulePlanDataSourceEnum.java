package kd.mmc.mps.common.enums;

/**
 * Data source of a schedule plan: made by the scheduling calculation, or entered by hand in the
 * workbench for an order. Plans of both write their quantities back to the orders.
 */
public enum SchedulePlanDataSourceEnum {
    CAL("A"), ADJUST_HAVE_ORDER("C");

    private final String value;

    SchedulePlanDataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
