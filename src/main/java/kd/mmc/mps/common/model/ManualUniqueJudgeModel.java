/*
 * Holds the values that together single out one entry of the temporary plan document: merge key,
 * plan, line, shift, date text and sequence. Every field is boxed and starts as null, so an unset
 * value stays apart from zero. The class defines no equals or hashCode, so two instances with the
 * same values still count as different keys in a map or set.
 */
package kd.mmc.mps.common.model;

/**
 * The values that single out one entry of the temporary plan document: merge key, plan, line,
 * shift, date ("yy/M/d") and sequence.
 */
public class ManualUniqueJudgeModel {
    private String mergeKey;
    /**
     * Starts as null, unlike ManualScheduleDetailModel.planId, which defaults to 0 for an unsaved
     * plan, so a caller has to copy that 0 in itself.
     */
    private Long planId;
    private Long scheduleLineId;
    private Long shiftClassId;
    /**
     * Same "yy/M/d" text that ManualDateModel.getDateStr gives, so it can be compared with the
     * column keys as a string.
     */
    private String scheduleDateStr;
    private Integer scheduleSeq;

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

    public Long getScheduleLineId() {
        return scheduleLineId;
    }

    public void setScheduleLineId(Long scheduleLineId) {
        this.scheduleLineId = scheduleLineId;
    }

    public Long getShiftClassId() {
        return shiftClassId;
    }

    public void setShiftClassId(Long shiftClassId) {
        this.shiftClassId = shiftClassId;
    }

    public String getScheduleDateStr() {
        return scheduleDateStr;
    }

    public void setScheduleDateStr(String scheduleDateStr) {
        this.scheduleDateStr = scheduleDateStr;
    }

    public Integer getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(Integer scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }
}
