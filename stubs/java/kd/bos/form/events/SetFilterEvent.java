// Stand-in for the host platform: a list builds its filters; handlers add to them.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private String orderBy;

    public SetFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void addCustomQFilter(QFilter f) {
        qFilters.add(f);
    }

    public List<QFilter> getCustomQFilters() {
        return qFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter f) {
        this.mainOrgQFilter = f;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The list's filters in force, the main-org one included. */
    public List<QFilter> getMergeQFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (mainOrgQFilter != null) {
            all.add(mainOrgQFilter);
        }
        return all;
    }
}
