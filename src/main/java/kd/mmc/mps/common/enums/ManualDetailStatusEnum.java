package kd.mmc.mps.common.enums;

/**
 * Row status of a temporary manual plan entry: what saving must do with it; "" once saved.
 */
public enum ManualDetailStatusEnum {
    INSERT("A"), UPDATE("B"), DELETE("C");

    private final String value;

    ManualDetailStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
