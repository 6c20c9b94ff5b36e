package kd.mmc.mps.common.model;

/**
 * A shift of a production line on one day of its calendar; times are seconds from midnight, an end
 * before the begin means the shift runs past midnight.
 */
public class ManualShiftModel {
    private long shiftId;
    private String shiftName;
    private long beginTime;
    private long endTime;

    public long getShiftId() {
        return shiftId;
    }

    public void setShiftId(long shiftId) {
        this.shiftId = shiftId;
    }

    public String getShiftName() {
        return shiftName;
    }

    public void setShiftName(String shiftName) {
        this.shiftName = shiftName;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
