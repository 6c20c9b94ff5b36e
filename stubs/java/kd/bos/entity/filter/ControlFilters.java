// Stand-in for the host platform: the values chosen in a list's filter panel, by field.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<ControlFilter>> filtersListMap = new LinkedHashMap<>();

    public Map<String, List<ControlFilter>> getFiltersListMap() {
        return filtersListMap;
    }
}
