package kd.mmc.mps.common.model;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * A dimension that fills dynamic columns of a scheduling grid: its key (formId), header, the field
 * kind of its columns and, for a date column of a line, the line's calendar of that day.
 */
public class FillDimensionModel {
    private final String formId;
    private final String name;
    private final Field field;
    private boolean isWeekColumn;
    private ManualWorkCalendarModel manualWorkCalendarModel;

    public FillDimensionModel(String formId, String name, Field field) {
        this.formId = formId;
        this.name = name;
        this.field = field;
    }

    public String getFormId() {
        return formId;
    }

    public String getName() {
        return name;
    }

    public Field getField() {
        return field;
    }

    /** True for a date column (one column per shift of the day), false for a label column. */
    public boolean getIsWeekColumn() {
        return isWeekColumn;
    }

    public void setIsWeekColumn(boolean isWeekColumn) {
        this.isWeekColumn = isWeekColumn;
    }

    public ManualWorkCalendarModel getManualWorkCalendarModel() {
        return manualWorkCalendarModel;
    }

    public void setManualWorkCalendarModel(ManualWorkCalendarModel manualWorkCalendarModel) {
        this.manualWorkCalendarModel = manualWorkCalendarModel;
    }
}
