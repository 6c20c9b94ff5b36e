package kd.mmc.mps.common.enums;

/**
 * Data source of an unscheduled order: NONSOURCE marks an order entered without a source bill.
 */
public enum ManualOriginStatusEnum {
    NONSOURCE("C");

    private final String value;

    ManualOriginStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
