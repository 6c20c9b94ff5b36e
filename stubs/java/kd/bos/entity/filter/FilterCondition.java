// Stand-in for the host platform: a filter as rows, kept as JSON by the forms that save it.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public void addFilterRow(SimpleFilterRow row) {
        filterRow.add(row);
    }
}
