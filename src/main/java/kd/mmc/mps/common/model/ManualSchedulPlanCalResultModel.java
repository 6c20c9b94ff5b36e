package kd.mmc.mps.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The capacity of a line in one shift of one day: load rate in percent and remaining capacity in
 * hours.
 */
public class ManualSchedulPlanCalResultModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private BigDecimal loadRate;
    private BigDecimal remainCapacity;

    public ManualSchedulPlanCalResultModel(BigDecimal loadRate, BigDecimal remainCapacity) {
        this.loadRate = loadRate;
        this.remainCapacity = remainCapacity;
    }

    public BigDecimal getLoadRate() {
        return loadRate;
    }

    public BigDecimal getRemainCapacity() {
        return remainCapacity;
    }
}
