// Stand-in for the host platform: the columns of a DataSet.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = names;
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public Field getField(int index) {
        return new Field(names.get(index));
    }

    public Field getField(String name) {
        return new Field(names.get(getFieldIndex(name)));
    }

    /** The column's position; throws for an unknown column, as the host does. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("field not found: " + name);
    }
}
