package kd.mmc.mps.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of a production line's calendar: whether it is a work day and its shifts. The date is
 * the day's midnight in epoch milliseconds.
 */
public class ManualWorkCalendarModel {
    private long proLineId;
    private Long date;
    private boolean workDay;
    private List<ManualShiftModel> shiftModels = new ArrayList<>();

    public long getProLineId() {
        return proLineId;
    }

    public void setProLineId(long proLineId) {
        this.proLineId = proLineId;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public boolean getWorkDay() {
        return workDay;
    }

    public void setWorkDay(boolean workDay) {
        this.workDay = workDay;
    }

    public List<ManualShiftModel> getShiftModels() {
        return shiftModels;
    }

    public void setShiftModels(List<ManualShiftModel> shiftModels) {
        this.shiftModels = shiftModels;
    }
}
