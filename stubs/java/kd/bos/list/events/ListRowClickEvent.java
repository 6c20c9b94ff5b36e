// Stand-in for the host platform: a list row was clicked.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.RowClickEvent;

public class ListRowClickEvent extends RowClickEvent {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent(Object source, int row, ListSelectedRow current) {
        super(source, row);
        this.currentListSelectedRow = current;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}
