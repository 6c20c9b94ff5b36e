// Stand-in for the host platform: one value set of a list's filter panel field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private final String fieldName;
    private final List<Object> value = new ArrayList<>();

    public ControlFilter(String fieldName, List<Object> values) {
        this.fieldName = fieldName;
        this.value.addAll(values);
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getValue() {
        return value;
    }
}
