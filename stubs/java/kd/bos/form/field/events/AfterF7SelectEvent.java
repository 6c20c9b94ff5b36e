// Stand-in for the host platform: rows were picked in a base-data picker.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection selected;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection selected) {
        super(source);
        this.selected = selected;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selected;
    }
}
