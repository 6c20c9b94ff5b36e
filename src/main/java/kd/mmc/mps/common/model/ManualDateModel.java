package kd.mmc.mps.common.model;

import java.util.Date;

import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;

/**
 * A planning date of the manual scheduling workbench and its key text ("yy/M/d"), which names the
 * date's columns.
 */
public class ManualDateModel {
    private final Date date;

    public ManualDateModel(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public String getDateStr() {
        return ManualScheduleHelper.formatDate(date);
    }
}
