// Stand-in for the host platform: one changed value: the row, the object it sits on, old and new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;
    private final int parentRowIndex;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this(rowIndex, dataEntity, oldValue, newValue, -1);
    }

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue, int parentRowIndex) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.parentRowIndex = parentRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }
}
