// Stand-in for the host platform: the grid of a list form.
package kd.bos.list;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public void selectRows(int[] rows) {
        host.View v = (host.View) view;
        v.select(rows);
    }

    public void removeSelectRow(Object pk) {
        ((host.View) view).unselect(pk);
    }

    public void restoreSelection(String key) {
    }

    /** The filters the list query ran with. */
    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        return new kd.bos.entity.filter.FilterParameter(((host.View) view).listFilters());
    }

    /**
     * Always an empty filter list in this stub, whereas the platform's grid returns the filters
     * its query ran with.
     */
    public kd.bos.entity.filter.FilterParameter getQueryFilterParameter() {
        return new kd.bos.entity.filter.FilterParameter(new java.util.ArrayList<>());
    }

    public kd.bos.entity.filter.FilterParameter getClientQueryFilterParameter() {
        return new kd.bos.entity.filter.FilterParameter(new java.util.ArrayList<>());
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public EntityType getEntityType() {
        return host.Store.get().typeOf(list().getBillFormId());
    }
}
