// Stand-in for the host platform: rows of values for many entry rows at once.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new Object[0]);
            }
            Object[] r = Arrays.copyOf(rows.get(i), fields.size());
            r[fields.size() - 1] = values[i];
            rows.set(i, r);
        }
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        int i = fields.indexOf(field);
        Object[] r = rows.get(row);
        return i < 0 || i >= r.length ? null : r[i];
    }
}
