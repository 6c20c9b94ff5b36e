package kd.mmc.mps.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One plan in a cell of the manual scheduling calendar: kept as JSON in the cell's store field and
 * copied to the temporary plan document (mps_scheduleplan_manual) as the user edits it.
 */
public class ManualScheduleDetailModel {
    private String mergeKey;
    /** The saved plan behind the cell; 0 for a plan entered in the workbench and not saved yet. */
    private Long planId = 0L;
    /** A = unlocked (editable), B = locked. */
    private String bizType;
    private Integer scheduleSeq;
    private BigDecimal scheduleQty;
    /** The row status the edit gives the temporary entry (ManualDetailStatusEnum). */
    private String status;
    private String remark;
    private String customValue;
    private Date beginDate;
    private Date endDate;
    private long materialId;
    private String materialNumber;
    private long unitId;

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Integer getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(Integer scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }

    public BigDecimal getScheduleQty() {
        return scheduleQty;
    }

    public void setScheduleQty(BigDecimal scheduleQty) {
        this.scheduleQty = scheduleQty;
    }

    /** The quantity as the user types it: the schedule quantity without trailing zeros. */
    public BigDecimal getDealScheduleQty() {
        if (scheduleQty == null) {
            return null;
        }
        BigDecimal qty = scheduleQty.stripTrailingZeros();
        return qty.scale() < 0 ? qty.setScale(0) : qty;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public String getMaterialNumber() {
        return materialNumber;
    }

    public void setMaterialNumber(String materialNumber) {
        this.materialNumber = materialNumber;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }
}
