/*
 * Origin of an unscheduled order (its datasource): NONSOURCE is an order entered by hand, with no
 * source bill behind it.
 */
package kd.mmc.mps.common.enums;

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
