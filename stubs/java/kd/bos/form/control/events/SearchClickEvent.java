// Stand-in for the host platform: the search of a filter panel was clicked, with its filters.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterParameter filterParameter;
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, List<QFilter> filters, List<QFilter> fastQFilters) {
        super(source);
        this.filterParameter = new FilterParameter(new ArrayList<>(filters));
        this.fastQFilters = new ArrayList<>(fastQFilters);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
