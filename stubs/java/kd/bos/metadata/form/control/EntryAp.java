// Stand-in for the host platform: the layout of an entry grid: its columns and column groups.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private boolean showSeq = true;
    private int orderAndFilter;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    @Override
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = named(new EntryGrid());
        for (ControlAp<?> ap : items) {
            grid.getItems().add(ap.buildRuntimeControl());
        }
        return grid;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("showSeq", showSeq);
        map.put("orderAndFilter", orderAndFilter);
        map.put("columns", columns(items));
        return map;
    }

    static List<Map<String, Object>> columns(List<ControlAp<?>> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp<?> ap : items) {
            list.add(ap.createControl());
        }
        return list;
    }
}
