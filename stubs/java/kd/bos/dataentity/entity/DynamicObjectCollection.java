// Stand-in for the host platform: an ordered list of objects of one type, e.g. the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, List<DynamicObject> items) {
        this(itemType, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public int getRowCount() {
        return size();
    }

    public Object getParent() {
        return parent;
    }

    /** Adds and returns a new row of the item type, numbered after the last one. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row, size());
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row, index);
        super.add(index, row);
        renumber();
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    private void adopt(DynamicObject row, int index) {
        if (row != null && parent instanceof DynamicObject) {
            row.setParent((DynamicObject) parent);
        }
        if (row != null && row.getDynamicObjectType().getProperty("seq") != null && row.getInt("seq") == 0) {
            row.set("seq", index + 1);
        }
    }

    private void renumber() {
        for (int i = 0; i < size(); i++) {
            DynamicObject row = get(i);
            if (row != null && row.getDynamicObjectType().getProperty("seq") != null) {
                row.set("seq", i + 1);
            }
        }
    }
}
