// Stand-in for the host platform: a picker of a list's filter panel is about to open.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CancelEvent;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final String refEntityId;
    private List<QFilter> qfilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = qfilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter f) {
        customQFilters.add(f);
    }
}
