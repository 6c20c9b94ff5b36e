// Stand-in for the host platform: a base-data picker is about to open for a field.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CancelEvent;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    /** How the picker was asked for: the stand-in's runner opens the lookup list. */
    public String getSourceMethod() {
        return "getLookUpList";
    }

    public int getRow() {
        return row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter f) {
        customQFilters.add(f);
    }
}
