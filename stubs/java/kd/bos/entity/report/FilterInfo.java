// Stand-in for the host platform: the filter fields of a report query.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    public Map<String, Object> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return host.Values.show(items);
    }
}
